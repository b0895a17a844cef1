package com.pelnoro.media_unit.enums;

import android.content.pm.ActivityInfo;
import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Activity orientations, coded with Android's ActivityInfo.SCREEN_ORIENTATION_* values.
 */
public enum ActivityOrientationConstants {
    SCREEN_ORIENTATION_UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    SCREEN_ORIENTATION_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    SCREEN_ORIENTATION_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    SCREEN_ORIENTATION_SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    SCREEN_ORIENTATION_REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    SCREEN_ORIENTATION_REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

    private static final SparseArray<ActivityOrientationConstants> lookup = new SparseArray<>();

    static {
        for (ActivityOrientationConstants s : EnumSet.allOf(ActivityOrientationConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final int code;

    ActivityOrientationConstants(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ActivityOrientationConstants get(int code) {
        return lookup.get(code);
    }
}
