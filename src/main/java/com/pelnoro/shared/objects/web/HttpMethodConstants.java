/*
 * Maps the GET, HEAD and POST method names to constants, and looks a name up through a map that is
 * filled once when the enum initialises.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum HttpMethodConstants {

    //--- standard values -----------------------------------------------------------//

    GET("GET"),
    HEAD("HEAD"),
    POST("POST");

    private final String code;

    HttpMethodConstants(String code) {
        this.code = code;
    }

    /**
     * Exact, case-sensitive comparison with the code; a null argument gives false.
     */
    public final boolean equals(String code) {
        return StringUtils.equals(this.getCode(), code);
    }

    public String getCode() {
        return code;
    }

    //--- case-insensitive lookup by code -------------------------------------------//

    private static final Map<String, HttpMethodConstants> lookup = new CaseInsenstiveHashMap<>();
    static {

        for(HttpMethodConstants d : EnumSet.allOf(HttpMethodConstants.class))
            lookup.put(d.getCode(), d);
    }

    /**
     * Returns null for a code that has no matching constant.
     */
    public static HttpMethodConstants get(String code) {
        return lookup.get(code);
    }
}
