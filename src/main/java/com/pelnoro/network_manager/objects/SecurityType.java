/*
 * Wi-Fi security kinds, each with a numeric code and a display label. The numeric code is looked
 * up through a static map.
 */
package com.pelnoro.network_manager.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SecurityType {
    NONE(0, "None"),
    WEP(1, "WEP"),
    PSK(2, "PSK"),
    EAP(3, "802.1x EAP");

    private static final Map<Integer, SecurityType> lookup = new HashMap<>();

    static {
        for (SecurityType s : EnumSet.allOf(SecurityType.class)) {
            lookup.put(s.value, s);
        }
    }

    private final int value;
    private final String name;

    private SecurityType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static SecurityType get(int value) {
        // Returns null for a code not in the table, e.g. get(4).
        return lookup.get(value);
    }

    @Override
    public String toString() {
        // Gives the display label: EAP prints "802.1x EAP", while name() still returns "EAP".
        return this.name;
    }
}
