/*
 * Converts playback order from either a numeric id or a string code, defaulting to FORWARD
 * whenever neither form matches.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PlaybackOrderConstants {
    FORWARD("forward"),
    BACKWARD("backward"),
    RANDOM("random");

    private static final Map<String, PlaybackOrderConstants> lookup = new CaseInsenstiveHashMap<>();

    static {
        for (PlaybackOrderConstants s : EnumSet.allOf(PlaybackOrderConstants.class))
            lookup.put(s.getCode(), s);
    }

    private final String code;

    PlaybackOrderConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Numeric ids do not follow declaration order: 1 gives RANDOM and 2 gives BACKWARD, while 0, 3
     * or any negative value gives FORWARD.
     */
    public static PlaybackOrderConstants get(int codeId) {
        switch (codeId) {
            case 1:
                return RANDOM;
            case 2:
                return BACKWARD;
            default:
                return FORWARD;
        }
    }

    /**
     * An unlisted code yields FORWARD rather than a missing value.
     */
    public static PlaybackOrderConstants get(String code) {
        PlaybackOrderConstants temp = lookup.get(code);
        return temp != null ? temp : FORWARD;
    }
}
