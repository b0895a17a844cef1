package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class DoubleEx {
    /**
     * Trims surrounding whitespace before parsing; null or unparseable input gives null.
     */
    public static Double parseDouble(String value) {
        try {
            return Double.parseDouble(StringUtils.trim(value));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Like parseDouble, but null or unparseable input gives 0.0.
     */
    public static Double valueOf(String value) {
        Double result = parseDouble(value);
        return result != null ? result : 0.0;
    }
}
