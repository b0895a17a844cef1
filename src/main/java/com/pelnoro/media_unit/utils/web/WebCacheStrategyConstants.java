/*
 * Names the four cache strategies and resolves each from its code string through a
 * case-insensitive map filled once when the class loads.
 */
package com.pelnoro.media_unit.utils.web;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public enum WebCacheStrategyConstants {
    NETWORK_FIRST("NETWORK_FIRST"),
    CACHE_FIRST("CACHE_FIRST"),
    CACHE_ONLY("CACHE_ONLY"),
    NETWORK_ONLY("NETWORK_ONLY");

    private static final Map<String, WebCacheStrategyConstants> lookup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String code;

    static {
        for (WebCacheStrategyConstants s : EnumSet.allOf(WebCacheStrategyConstants.class)) {
            lookup.put(s.getCode(), s);
        }
    }

    WebCacheStrategyConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * The lookup ignores case, so "cache_first" returns CACHE_FIRST; an unknown code returns null.
     */
    public static WebCacheStrategyConstants get(String code) {
        return lookup.get(code);
    }
}
