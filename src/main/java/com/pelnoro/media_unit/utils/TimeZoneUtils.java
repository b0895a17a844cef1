/*
 * Resolves time zone ids through a static memo cache, in which unknown ids are stored as null.
 */
package com.pelnoro.media_unit.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneUtils {
    public static final TimeZone STOCKHOLM = TimeZone.getTimeZone("Europe/Stockholm");
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static Map<String, TimeZone> timeZones = new HashMap<>();

    public static TimeZone getTimeZone(String id) {
        try {
            TimeZone timeZone = timeZones.get(id);
            // containsKey is used instead of a null check so a cached null for an unknown id is
            // not looked up again. For example, an unknown id resolves to GMT and is stored as
            // null, while "GMT" itself stays valid.
            if (!timeZones.containsKey(id)) {
                timeZone = TimeZone.getTimeZone(id);
                // unknown ids fall back to GMT; treat those as invalid
                if ("GMT".equalsIgnoreCase(timeZone.getID()) && !"GMT".equalsIgnoreCase(id))
                    timeZone = null;
                timeZones.put(id, timeZone);
            }
            return timeZone;
        } catch (Exception ex) {
            return null;
        }
    }
}
