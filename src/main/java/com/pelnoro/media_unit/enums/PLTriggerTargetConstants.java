/*
 * Maps the numeric trigger targets 1 and 2 to constants through a SparseArray filled at class
 * initialisation. Calling get with any other int, such as 0 or 3, returns null.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum  PLTriggerTargetConstants {
    SPLASH(1),
    INLINE(2);

    private static final SparseArray<PLTriggerTargetConstants> lookup = new SparseArray<>();

    static {
        for(PLTriggerTargetConstants s : EnumSet.allOf(PLTriggerTargetConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final int code;

    PLTriggerTargetConstants(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
    public static PLTriggerTargetConstants get(int code){
        return lookup.get(code);
    }
}
