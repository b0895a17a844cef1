/*
 * Float parsing with a 0 fallback, a simple decimal-text check, compact formatting and NaN-to-zero
 * conversion.
 */
package com.pelnoro.shared.objects;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

public class FloatEx {
  public static Float valueOf(String value) {
    if (value!=null) {
      try {
        return Float.parseFloat(StringUtils.trim(value));
      } catch (Exception e) {
      }
    }
    return 0.0F;
  }

  public static boolean isFloat(String input) {
    try {
      int count = StringUtils.countMatches(input, ".");
      // Exactly one dot is dropped, so "1.5" is checked as "15" and passes, while "1.2.3" keeps
      // its dots and fails.
      if (count==1) input = StringUtils.replace(input, ".", "");
      return StringUtils.isNumeric(input);
    } catch (Exception e) {
      return false;
    }
  }

  public static String toStringNoTrailingZeroes(float f) {
    // Drops trailing zeros: 2.5f gives "2.5" and 3f gives "3".
    DecimalFormat nf = new DecimalFormat("#.###########");
    return nf.format(f);
  }

  public static float trimToZero(Float value) {
    return Float.isNaN(value)?0:value;
  }
}
