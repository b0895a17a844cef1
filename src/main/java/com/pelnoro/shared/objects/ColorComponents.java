/*
 * Splits a packed 32-bit ARGB color into four 0..255 channel values, either from an int or from a
 * parsed color string.
 */
package com.pelnoro.shared.objects;

import android.graphics.Color;

import org.apache.commons.lang3.StringUtils;

public class ColorComponents {
    public int alpha;
    public int red;
    public int blue;
    public int green;

    public ColorComponents(int color) {
        // Shift then mask: 0x80FF0000 gives alpha 128 and red 255, with green and blue 0.
        this.alpha = (color >> 24) & 0xff;
        this.red = (color >> 16) & 0xff;
        this.green = (color >> 8) & 0xff;
        this.blue = color & 0xff;
    }

    public static ColorComponents parse(String sColor) {
        try {
            if (!StringEx.isEmpty(sColor)) {
                // Normalization happens only when StringEx.isHexColorString accepts the string;
                // anything else goes straight to Color.parseColor.
                if (StringEx.isHexColorString(sColor)) {
                    // Seven characters is already "#rrggbb" and is left as is.
                    if (sColor.length() != 7) {
                        if (sColor.length() == 6) {
                            sColor = '#' + sColor;
                        } else if (sColor.length() == 4) {
                            // expand short form "#rgb" to "#rrggbb"
                            sColor = '#' + StringUtils.repeat(sColor.substring(1, 2), 2) + StringUtils.repeat(sColor.substring(2, 3), 2) + StringUtils.repeat(sColor.substring(3, 4), 2);
                        }
                    }
                }

                // Color.parseColor throws on unknown input, and the catch turns that into a null
                // result.
                return new ColorComponents(Color.parseColor(sColor));
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
