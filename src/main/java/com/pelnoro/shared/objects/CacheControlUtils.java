/*
 * Tests a header value for a no-cache directive by substring match.
 */
package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class CacheControlUtils {

    /**
     * The match is case-sensitive and null gives false. For example, "private, no-cache" matches,
     * but "No-Cache" does not.
     */
    public static boolean isNoCache(String value) {
        if (StringUtils.contains(value, "no-cache")) {
            return true;
        } else if (StringUtils.contains(value, "nocache")) {
            return true;
        } else {
            return false;
        }
    }
}
