/*
 * Formats and parses dates using pooled SimpleDateFormat objects, one pool per pattern and time
 * zone. getInstance takes a formatter from its pool or builds one with Locale.ENGLISH and the zone
 * set. The format and parse methods use it and then return it through releaseInstance.
 * releaseInstance rebuilds the same key from the formatter's own pattern and zone. Any formatting
 * failure makes format return null, and a failed parse makes parse return null.
 */
package com.pelnoro.shared.objects;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.TimeZoneUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SimpleDateFormatEx {
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String CLOCK_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Keyed by "pattern {zoneID}", for example "yyyy-MM-dd HH:mm:ss {UTC}". This map is read and
     * changed only inside the synchronized getInstances.
     */
    private static HashMap<String, ConcurrentStack<SimpleDateFormat>> instances = new HashMap<>();

    public static SimpleDateFormat getUTCInstance() {
        return getInstance(UTC_PATTERN, TimeZoneUtils.UTC);
    }

    /**
     * The default zone is read at call time. If it changes, its different ID leads to a different
     * pool.
     */
    protected static SimpleDateFormat getInstance(String pattern) {
        return getInstance(pattern, TimeZone.getDefault());
    }

    protected static SimpleDateFormat getInstance(String pattern, TimeZone tz) {
        SimpleDateFormat instance;

            // The key combines the pattern with the zone's ID. A null pop means the pool
            // is empty, so a fresh formatter is built.
            instance = getInstances(pattern + " {" +  tz.getID() + "}").pop();
            if (instance == null) {
                instance = new SimpleDateFormat(pattern, Locale.ENGLISH);
                instance.setTimeZone(tz);
            }

        return instance;
    }

    /**
     * Synchronized because instances is a plain HashMap that is shared by every caller. A missing
     * key gets an empty stack on first use.
     */
    private static synchronized ConcurrentStack<SimpleDateFormat> getInstances(String pattern) {
        if (!instances.containsKey(pattern))
            instances.put(pattern, new ConcurrentStack<SimpleDateFormat>());

        return instances.get(pattern);
    }

    public static void releaseInstance(SimpleDateFormat sdf) {
        // The key has to match the one used in getInstance. Otherwise the formatter would go into
        // a different pool from the one it was taken from.
        ConcurrentStack<SimpleDateFormat> list = getInstances(sdf.toPattern() + " {" + sdf.getTimeZone().getID() + "}");
        if (list != null)
            list.push(sdf);
    }

    public static String format(String pattern, long value) {
        return format(pattern, new Date(value));
    }

    public static String format(String pattern, NTPDate date) {
        return format(pattern, date != null ? date.toDate() : null);
    }

    public static String format(String pattern, Date date) {
        // A null date returns null before any formatter is taken.
        if (date == null)
            return null;

        try{
            SimpleDateFormat sdf = getInstance(pattern);
            String result = sdf.format(date);

            // For these four day, month and time patterns, every "." is removed from the formatted
            // text.
            if ("dd MMM HH:mm".equals(pattern) || "d MMM HH:mm".equals(pattern) || "dd MMM HH:mm:ss".equals(pattern) || "d MMM HH:mm:ss".equals(pattern))
                result = StringUtils.replace(result, ".", "");

            releaseInstance(sdf);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static String format(String pattern, Date date, TimeZone tz) {
        if (date == null)
            return null;

        try {
            SimpleDateFormat sdf = getInstance(pattern, tz);
            String result = sdf.format(date);

            releaseInstance(sdf);

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static Date parse(String pattern, String value) {
        return parse(pattern, value, TimeZone.getDefault());
    }

    public static Date parse(String pattern, String value, TimeZone tz) {
        SimpleDateFormat sdf = getInstance(pattern, tz);
        Date date = null;

        try {
            // A ParseException leaves date null. The formatter is still released afterward.
            date = sdf.parse(value);
        } catch (ParseException e) { // suppress
        }

        releaseInstance(sdf);

        return date;
    }
}
