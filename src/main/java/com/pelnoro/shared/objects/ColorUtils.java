/*
 * Color helpers: a black test, lenient parsing of hex strings with a fallback, formatting without
 * alpha, and random pleasant colors.
 */
package com.pelnoro.shared.objects;

import android.graphics.Color;

import org.apache.commons.lang3.StringUtils;

public class ColorUtils {
    public static boolean isBlack(ColorComponents components) {
        // A null value counts as black, and alpha is ignored, so a fully transparent black is also
        // black.
        return components == null || (components.red == 0 && components.green == 0 && components.blue == 0);
    }

    public static int parseColor(String sColor, int defaultColor) {
        try {
            if (!StringEx.isEmpty(sColor)) {
                // Every '#' is removed, so the length checks below see only the digits.
                sColor = StringUtils.replace(sColor, "#", "");

                if (sColor.length() == 3 && sColor.matches("[0-9a-fA-F]{3}")) {
                    // Three hex digits are doubled: "f0a" becomes "#ff00aa".
                    sColor = '#' + StringUtils.repeat(sColor.substring(0, 1), 2) + StringUtils.repeat(sColor.substring(1, 2), 2) + StringUtils.repeat(sColor.substring(2, 3), 2);
                }

                if (sColor.length() == 6) {
                    sColor = '#' + sColor;
                }

                // Other lengths reach parseColor without '#', where they are treated as color
                // names; "80FF0000" fails and returns defaultColor.
                return Color.parseColor(sColor);
            }
        } catch (Exception ignored) {
        }
        return defaultColor;
    }

    public static String toHexString(int color) {
        // Masking drops alpha: 0x80FF8800 becomes "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static int getRandomColor() {
        float[] hsl = new float[3];
        hsl[0] = (float) (Math.random() * 360); // hue
        // Saturation and lightness fall in [0.4, 1.0), which avoids dull or very dark colors; the
        // HSL conversion returns an opaque color.
        hsl[1] = (float) ((Math.random() * 60 + 40) / 100); // saturation
        hsl[2] = (float) ((Math.random() * 60 + 40) / 100); // lightness

        return androidx.core.graphics.ColorUtils.HSLToColor(hsl);
    }
}
