/*
 * Compares dotted version strings part by part, and reads build and major numbers through
 * `PLVersion`, using 0 when no number is found.
 */
package com.pelnoro.shared.objects;

import com.pelnoro.media_unit.objects.PLVersion;

import org.apache.commons.lang3.StringUtils;

public class VersionEx {

    /**
     * Returns true when `a` is greater than or equal to `b`. Missing parts count as 0, so "1.2"
     * equals "1.2.0". Parts compare as integers, so "1.10" is newer than "1.9".
     */
    public static boolean isVersionAeq(String a, String b) {
        String[] as = StringUtils.split(a, ".");
        String[] bs = StringUtils.split(b, ".");

        int maxLength = Math.max(as.length, bs.length);

        for (int i = 0; i < maxLength; i++) {
            int ai = (i < as.length) ? IntegerEx.valueOf(as[i]) : 0;
            int bi = (i < bs.length) ? IntegerEx.valueOf(bs[i]) : 0;

            if (ai > bi) {
                return true;
            }

            if (ai < bi) {
                return false;
            }
        }

        return true;
    }

    public static int getBuildNumber(String version) {
        return ObjectEx.ifNull(PLVersion.getRevisionFromString(version), 0);
    }

    public static int getMajorNumber(String version) {
        return ObjectEx.ifNull(PLVersion.getMajorFromString(version), 0);
    }
}
