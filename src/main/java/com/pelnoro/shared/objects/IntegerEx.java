/*
 * Integer conversions that fall back to 0 instead of throwing, plus random-range, comparison and
 * hash helpers; one Random seeded from System.nanoTime is shared.
 */
package com.pelnoro.shared.objects;

import java.util.Random;

public class IntegerEx {
    private static Random rand;

    static {
        rand = new Random( System.nanoTime() );
    }

    public static Integer valueOf(Integer value) {
        try {
            // intValue throws NullPointerException for null, which is caught so that null becomes
            // 0.
            value.intValue();
            return value;
        } catch (Exception e) {
        }
        return 0;
    }

    public static Integer valueOf(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }

    static public Integer valueOf(Double value) {
        try {
            // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; null gives 0.
            return valueOf(value.intValue());
        } catch (Exception e) {
        }
        return 0;
    }

    static public Integer valueOf(Object value) {
        try {
            if (value instanceof Double) {
                return valueOf( (Double)value );
            } else if (value instanceof Integer) {
                return valueOf( (Integer)value );
            } else {
                // Other objects go through their string form, so a Long 5 gives 5, and null
                // becomes "null" and gives 0.
                return valueOf(String.valueOf(value));
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getRandom(int min, int max) {
        // Both bounds are inclusive: getRandom(1, 6) calls nextInt(6) and adds 1, giving 1 to 6.
        return rand.nextInt( ( max - min ) + 1 ) + min;
    }

    public static int compare(int lhs, int rhs) {
        if (lhs < rhs) return -1;
        if (lhs > rhs) return 1;
        return 0;
    }

    public static int hashCode(int val) {
        return val;
    }

    public static int hashCode(long l) {
        // Keeps only the low 32 bits of the long.
        return (int) l;
    }
}
