/*
 * Static null-tolerant helpers for equality, hashing and defaulting: two nulls are equal, one null
 * against a value is unequal, and a null hashes to 0.
 */
package com.pelnoro.shared.objects;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class ObjectEx {

    public static boolean equals(Object o1, Object o2) {
        if (o1 == null && o2 == null) return true;
        if ((o1 == null) != (o2 == null)) return false;

        return o1.equals(o2);
    }

    /**
     * Mixes hashes by XOR from a seed of 29, so argument order does not matter and equal pairs
     * cancel out. For example, hashCodes(a, a) returns 29, and so does hashCodes(null).
     */
    public static int hashCodes(Object... objects) {
        int hash = 29;
        for (Object obj : objects) {
            hash ^= hashCode(obj);
        }
        return hash;
    }

    public static int hashCode(Object obj) {
        if (obj == null) return 0;
        return obj.hashCode();
    }

    public static int hashCode(long l) {
        return LongEx.hashCode(l);
    }

    public static int hashCode(int i) {
        return IntegerEx.hashCode(i);
    }

    /**
     * Two zones match by their ID strings alone.
     */
    public static boolean equals(TimeZone z1, TimeZone z2) {
        if (z1 == null && z2 == null) return true;
        if ((z1 == null) != (z2 == null)) return false;

        return StringUtils.equals(z1.getID(), z2.getID());
    }

    public static boolean equals(int i1, int i2) {
        return i1 == i2;
    }

    public static boolean equals(boolean b1, boolean b2) {
        return b1 == b2;
    }

    public static <T> T ifNull(T o1, T o2) {
        return o1 == null ? o2 : o1;
    }

	
}
