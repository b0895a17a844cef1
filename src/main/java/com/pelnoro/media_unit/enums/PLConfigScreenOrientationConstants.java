/*
 * Links each screen orientation's config string to an integer setting, and turns a config string
 * back into a constant with a fallback when the string is unknown.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLConfigScreenOrientationConstants {
    SCREEN_ORIENTATION_LANDSCAPE("landscape", 0),
    SCREEN_ORIENTATION_REVERSE_LANDSCAPE("reverse_landscape", 8),
    SCREEN_ORIENTATION_PORTRAIT("portrait", 1),
    SCREEN_ORIENTATION_REVERSE_PORTRAIT("reverse_portrait", 9);

    private final String code;
    /**
     * Integer handed out by getSetting; the values are fixed per constant: 0, 8, 1 and 9 in
     * declaration order.
     */
    private final int setting;

    private static final Map<String,PLConfigScreenOrientationConstants> lookup = new CaseInsenstiveHashMap<String, PLConfigScreenOrientationConstants>();
    static {
        for (PLConfigScreenOrientationConstants s : EnumSet.allOf(PLConfigScreenOrientationConstants.class))
            lookup.put(s.getCode(), s);
    }

    private PLConfigScreenOrientationConstants(String code, int setting) {
        this.code = code;
        this.setting = setting;
    }

    public String getCode() {
        return code;
    }

    public int getSetting() {
        return setting;
    }

    /**
     * Falls back to SCREEN_ORIENTATION_LANDSCAPE, so an unknown string never yields null through
     * this overload.
     */
    public static PLConfigScreenOrientationConstants get(String code) {
        return get(code, SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * containsKey is checked first so an unknown code returns defaultValue, e.g. get("sideways",
     * SCREEN_ORIENTATION_PORTRAIT) gives portrait; passing a null default can still yield null.
     */
    public static PLConfigScreenOrientationConstants get(String code, PLConfigScreenOrientationConstants defaultValue) {
        if (!lookup.containsKey(code))
            return defaultValue;

        return lookup.get(code);
    }
}
