/*
 * Static helpers for tolerant comparison, rounding to multiples, lenient parsing through the
 * shared Ex wrappers, unsigned conversion and replacing zero with defaults.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.shared.objects.DoubleEx;
import com.pelnoro.shared.objects.FloatEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;

import java.util.Locale;

public class NumberUtils {
    /**
     * Differences strictly below accuracy count as equal: 10 vs 12 with accuracy 3 gives 0, with
     * accuracy 2 gives -1.
     */
    public static int compareWithAccuracy(int value1, int value2, int accuracy)
    {
        if (Math.abs(value2 - value1) < accuracy)
        {
            return 0;
        }

        if (value1 > value2) return 1;
        if (value1 < value2) return -1;

        return 0;
    }

    /**
     * Rounds toward zero to a multiple of modulus: 17 with 5 gives 15, -17 gives -15; a modulus of
     * 0 throws ArithmeticException.
     */
    public static int getValueModulus(int value, int modulus)
    {
        final int mod = value % modulus;
        return mod != 0 ? (value - mod) : value;
    }

    /**
     * Any value in neither list, including null, yields false.
     */
    public static boolean parseBool(final String value)
    {
        if (ListsEx.contains(ListsEx.of("1", "true", "yes"), value)) return true;
        if (ListsEx.contains(ListsEx.of("0", "false", "no"), value)) return false;
        return false;
    }

    /**
     * Returns null for anything other than 0 or 1, so callers can tell invalid input apart.
     */
    public static Boolean parseBool(final int value)
    {
        if (value == 1) return true;
        if (value == 0) return false;
        return null;
    }

    public static int parseInt(final String value)
    {
        return IntegerEx.valueOf(value);
    }

    public static int parseInt(final Integer value)
    {
        return IntegerEx.valueOf(value);
    }

    public static int parseInt(final double value)
    {
        return IntegerEx.valueOf(Double.valueOf(value));
    }

    public static long parseLong(final String value)
    {
        return LongEx.valueOf(value);
    }

    public static long parseLong(final Long value)
    {
        return LongEx.valueOf(value);
    }

    public static float parseFloat(final String value)
    {
        return FloatEx.valueOf(value);
    }

    /**
     * Rounds by formatting with Locale.ENGLISH, so the decimal separator is always '.' before
     * re-parsing: "3.14159" with 2 gives 3.14f.
     */
    public static float parseFloat(final String value, final int decimals)
    {
        return FloatEx.valueOf(java.lang.String.format(Locale.ENGLISH, "%." + decimals + "f", FloatEx.valueOf(value)));
    }

    public static float parseFloat(final double value, final int decimals)
    {
        return FloatEx.valueOf(java.lang.String.format(Locale.ENGLISH, "%." + decimals + "f", Double.valueOf(value)));
    }

    public static double parseDouble(final String value)
    {
        return DoubleEx.valueOf(value);
    }

    public static String trimToString(final int value, final String defaultValue)
    {
        return value == 0 ? defaultValue : "" + value;
    }

    public static long getUnsignedInt(final int integer)
    {
        return Integer.toUnsignedLong(integer);
    }

    /**
     * Values within int range are reinterpreted as unsigned 32-bit, e.g. -1 gives 4294967295.
     * Values outside that range give 0 and a warning.
     */
    public static long getUnsignedInt(final long bigInteger)
    {
        // check if within bounds
        if (bigInteger >= Integer.MIN_VALUE && bigInteger <= Integer.MAX_VALUE)
            return NumberUtils.getUnsignedInt((int)bigInteger);

        // return 0 on overflow
        Log.w(String.valueOf(NumberUtils.class), String.format("%d cannot be cast to int.", bigInteger));
        return 0;
    }

    /**
     * Rounds up to the next multiple: size 10 with alignment 8 gives 16; an alignment of 0 throws
     * ArithmeticException.
     */
    public static long pad(long size, long alignment) {
        final long mod = size % alignment;
        return mod != 0 ? (size + (alignment - mod)) : size;  // aligned size
    }

    public static int compare(final int x, final int y)
    {
        if (x == y) return 0;
        if (x > y) return 1;
        if (x < y) return -1;
        return 0;
    }

    public static int compare(final long x, final long y)
    {
        if (x == y) return 0;
        if (x > y) return 1;
        if (x < y) return -1;
        return 0;
    }

    /**
     * Both ends are inclusive.
     */
    public static boolean inRange(long timeMillis, long rangeStart, long rangeEnd)
    {
        if (timeMillis < rangeStart) return false;
        return timeMillis <= rangeEnd;
    }

    public static long trimToNumber(long value, long replaceValue)
    {
        return value == 0 ? replaceValue : value;
    }

}
