/*
 * Translates surface rotations between their quarter-turn codes 0 to 3 and activity orientation
 * constants. get(int) reads a SparseArray and returns null for codes such as 4, and the enum
 * overload maps orientations onto rotations.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum SurfaceOrientationConstants {
    SURFACE_ROTATION_0(0),
    SURFACE_ROTATION_90(1),
    SURFACE_ROTATION_180(2),
    SURFACE_ROTATION_270(3);

    private static final SparseArray<SurfaceOrientationConstants> lookup = new SparseArray<>();

    static {
        for (SurfaceOrientationConstants s : EnumSet.allOf(SurfaceOrientationConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final int code;

    SurfaceOrientationConstants(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SurfaceOrientationConstants get(int code) {
        return lookup.get(code);
    }

    /**
     * Sensor orientation has no fixed rotation and yields null. Portrait gives 270, reverse
     * portrait gives 90, reverse landscape gives 180, and every unlisted value gives 0. A null
     * argument throws NullPointerException at the switch.
     */
    public static SurfaceOrientationConstants get(ActivityOrientationConstants code) {
        switch (code) {
            case SCREEN_ORIENTATION_SENSOR:
                return null;
            case SCREEN_ORIENTATION_PORTRAIT:
                return SURFACE_ROTATION_270;
            case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return SURFACE_ROTATION_90;
            case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return SURFACE_ROTATION_180;
            default:
                return SURFACE_ROTATION_0;
        }
    }
}
