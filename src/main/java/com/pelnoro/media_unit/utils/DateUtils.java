/*
 * Time unit constants, ISO-8601 UTC formatting, elapsed-time differences and parsing of short
 * interval strings into milliseconds. Formatting shares one static SimpleDateFormat whose time
 * zone is reset to GMT on each call.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.StringEx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class DateUtils {

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * SECONDS_PER_MINUTE;
    public static final int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * SECONDS_PER_MINUTE;
    public static final int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
    public static final int MILLIS_PER_WEEK = MILLIS_PER_DAY * 7;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);

    /**
     * A null argument counts as an elapsed time of 0, so diff(null, end) returns end's elapsed
     * time.
     */
    public static long diff(NTPDate start, NTPDate end) {
        long endTime = end != null ? end.getElapsedTime() : 0;
        long startTime = start != null ? start.getElapsedTime() : 0;
        return endTime - startTime;
    }

    public static String toISOString(Date date) {
        sdf.setTimeZone(TimeZoneUtils.getTimeZone("GMT"));
        return sdf.format(date);
    }

    public static String toISOString(DateComponents dc) {
        return toISOString(dc.toDate());
    }

    /**
     * A trailing non-digit is taken as the unit and the rest as the amount: "5m" gives 5 * 60000 =
     * 300000, "2h" gives 7200000, and "250" has no unit and gives 250. Unknown unit letters fall
     * to the default and count as milliseconds.
     */
    public static int tryParseInterval(String value) {

        // No value, 0
        if (StringEx.isEmpty(value)) {
            return 0;
        }

        String period;
        int amount;

        // Has specified period
        if (!StringUtils.isNumeric(value.substring(value.length() - 1))) {
            period = value.substring(value.length() - 1);
            amount = IntegerEx.valueOf(value.substring(0, value.length() - 1));
        }

        // No period specified
        else {
            amount = IntegerEx.valueOf(value);
            period = "ms";
        }

        int multiplyBy;

        switch (period) {

            default:
            // The "ms" label is reached only through the no-unit branch, since a suffix taken from
            // the string is one character long.
            case "ms":
                multiplyBy = 1;
                break;

            case "s":
                multiplyBy = MILLIS_PER_SECOND;
                break;

            case "m":
                multiplyBy = MILLIS_PER_MINUTE;
                break;

            case "h":
                multiplyBy = MILLIS_PER_HOUR;
                break;

            case "d":
                multiplyBy = MILLIS_PER_DAY;
                break;

            case "w":
                multiplyBy = MILLIS_PER_WEEK;
                break;

        }

        return amount * multiplyBy;
    }

    public static Date trimToDate(Date date, Date defaultDate) {
        return date == null ? defaultDate : date;
    }

}
