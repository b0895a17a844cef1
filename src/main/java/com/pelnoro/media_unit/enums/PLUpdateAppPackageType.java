/*
 * Resolves update package type strings to constants case-insensitively, through a TreeMap ordered
 * by CASE_INSENSITIVE_ORDER. For example, get("Firmware") returns FIRMWARE, and unknown strings
 * fall back to UNKNOWN.
 */
package com.pelnoro.media_unit.enums;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public enum PLUpdateAppPackageType {
    APP("app"),
    FIRMWARE("firmware"),
    UNKNOWN("unknown");

    private static final Map<String, PLUpdateAppPackageType> lookup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (PLUpdateAppPackageType s : EnumSet.allOf(PLUpdateAppPackageType.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    PLUpdateAppPackageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null code is not mapped to UNKNOWN: the comparator throws NullPointerException, so pass a
     * non-null string.
     */
    public static PLUpdateAppPackageType get(String code) {
        PLUpdateAppPackageType i = lookup.get(code);
        if (i != null)
            return i;
        else
            return UNKNOWN;
    }
}
