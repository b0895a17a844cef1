package com.pelnoro.shared.objects;

import com.pelnoro.media_unit.enums.WeekDayConstants;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.TimeZoneUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for Date: UTC/HTTP text conversion, display strings, differences and day math.
 */
public class DateEx {
    public static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final String SHORT_DATE_TIME = "d MMM HH:mm:ss";

    public static Date now() {
        return new Date();
    }

    public static boolean equals(Date d1, Date d2) {
        return ObjectEx.equals(d1, d2);
    }

    /**
     * Both ends are inclusive; a null bound is open.
     */
    public static boolean inRange(Date date, Date from, Date to) {
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }

    /**
     * Empty or unparsable text gives null.
     */
    public static Date convertFromUTCString(String value) {
        return StringUtils.isEmpty(value) ? null : SimpleDateFormatEx.parse(SimpleDateFormatEx.UTC_PATTERN, value, TimeZoneUtils.UTC);
    }

    public static String convertToUTCString(Date date) {
        return SimpleDateFormatEx.format(SimpleDateFormatEx.UTC_PATTERN, date, TimeZoneUtils.UTC);
    }

    public static String convertToUTCString(NTPDate date) {
        return convertToUTCString(date != null ? date.toDate() : null);
    }

    public static String convertToUTCString(long time) {
        return convertToUTCString(new Date(time));
    }

    /**
     * RFC 1123 form used by HTTP headers, for example "Sun, 06 Nov 1994 08:49:37 GMT". Empty or
     * unparsable text gives null.
     */
    public static Date parseHttpDate(String value) {
        return StringUtils.isEmpty(value) ? null : SimpleDateFormatEx.parse(HTTP_DATE, value, TimeZoneUtils.UTC);
    }

    public static String toShortDateTimeString(Date date) {
        return SimpleDateFormatEx.format(SHORT_DATE_TIME, date);
    }

    public static String toShortDateTimeString(NTPDate date) {
        return SimpleDateFormatEx.format(SHORT_DATE_TIME, date);
    }

    public static WeekDayConstants getDayOfWeek(Date date) {
        return WeekDayConstants.create(date);
    }

    /**
     * Local midnight that starts the day after date.
     */
    public static Date getDateAtBeginningOfNextDay(Date date) {
        DateComponents dc = new DateComponents(date);
        dc.hour = dc.minute = dc.second = dc.millisecond = 0;
        dc.addDuration("P1D");
        return dc.toDate();
    }

    /**
     * Steps date forward by interval milliseconds, at most maxSteps times, until it is no longer in
     * the past. Used for a recurring event whose first occurrence is known.
     */
    public static Date getDateInFuture(Date date, int interval, int maxSteps) {
        long now = System.currentTimeMillis();
        long time = date.getTime();
        for (int i = 0; i < maxSteps && time < now; i++) {
            time += interval;
        }
        return new Date(time);
    }

    /**
     * In milliseconds, and positive when dc2 is later.
     */
    public static long diff(DateComponents dc1, DateComponents dc2) {
        return dc2.getTime() - dc1.getTime();
    }

    public static int getDurationUntilNextMinuteBoundary() {
        return getDurationUntilNextMinuteBoundary(DateComponents.now());
    }

    /**
     * Milliseconds from dc to the start of its next minute; 10:05:30.250 gives 29750.
     */
    public static int getDurationUntilNextMinuteBoundary(DateComponents dc) {
        return DateUtils.MILLIS_PER_MINUTE - (dc.second * DateUtils.MILLIS_PER_SECOND + dc.millisecond);
    }

    /**
     * The gap from from to to as whole days plus hour, minute, second and millisecond. Year and
     * month stay 0.
     */
    public static DateComponents getDifference(Date from, Date to) {
        return getDifference(to.getTime() - from.getTime());
    }

    private static DateComponents getDifference(long duration) {
        DateComponents result = new DateComponents();
        result.day = (int) (duration / DateUtils.MILLIS_PER_DAY);
        result.hour = (int) (duration / DateUtils.MILLIS_PER_HOUR % 24);
        result.minute = (int) (duration / DateUtils.MILLIS_PER_MINUTE % 60);
        result.second = (int) (duration / DateUtils.MILLIS_PER_SECOND % 60);
        result.millisecond = (int) (duration % DateUtils.MILLIS_PER_SECOND);
        return result;
    }

    /**
     * Null when started or date is missing.
     */
    public static String getDifferenceString(NTPDate started, Date date) {
        if (started == null || date == null) {
            return null;
        }
        return getDifferenceString(date.getTime() - started.getTime());
    }

    public static String getDifferenceString(long duration) {
        return getDifferenceString(getDifference(duration), true);
    }

    /**
     * Zero parts are left out, for example "2 d 3 h 5 m". Without withDays whole days are counted
     * as hours ("51 h 5 m"). Only a gap under one second shows milliseconds.
     */
    public static String getDifferenceString(DateComponents diff, boolean withDays) {
        long seconds = ((diff.day * 24L + diff.hour) * 60 + diff.minute) * 60 + diff.second;
        if (seconds == 0 && diff.millisecond != 0) {
            return String.format(Locale.ENGLISH, "%d ms", diff.millisecond);
        }

        long days = withDays ? seconds / DateUtils.SECONDS_PER_HOUR / 24 : 0;
        seconds -= days * DateUtils.SECONDS_PER_HOUR * 24;
        String time = TimeComponents.createFromDuration(seconds * DateUtils.MILLIS_PER_SECOND).toString();
        if (days == 0) {
            return time;
        }
        return seconds == 0 ? String.format(Locale.ENGLISH, "%d d", days) : String.format(Locale.ENGLISH, "%d d %s", days, time);
    }

    /**
     * Rounded to the largest unit only, for example 95 000 ms gives "2 m".
     */
    public static String getApproxDifferenceString(long duration) {
        if (duration >= DateUtils.MILLIS_PER_DAY) {
            return String.format(Locale.ENGLISH, "%d d", Math.round((double) duration / DateUtils.MILLIS_PER_DAY));
        }
        if (duration >= DateUtils.MILLIS_PER_HOUR) {
            return String.format(Locale.ENGLISH, "%d h", Math.round((double) duration / DateUtils.MILLIS_PER_HOUR));
        }
        if (duration >= DateUtils.MILLIS_PER_MINUTE) {
            return String.format(Locale.ENGLISH, "%d m", Math.round((double) duration / DateUtils.MILLIS_PER_MINUTE));
        }
        return String.format(Locale.ENGLISH, "%d s", Math.round((double) duration / DateUtils.MILLIS_PER_SECOND));
    }
}
