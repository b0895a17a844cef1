/*
 * Holds a time of day or a duration as separate hour, minute, second and millisecond fields. It
 * can be built from a string such as "8:30" or "8.30", from a `Date`, from `DateComponents`, or
 * from a millisecond duration. `addDuration` carries overflow upward from seconds to minutes to
 * hours. Comparisons and `toSeconds` use hour, minute and second only. `toString` prints a
 * readable duration.
 */
package com.pelnoro.shared.objects;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TimeComponents {
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    /**
     * Dots are treated like colons, so "8.30" becomes hour 8 and minute 30. Up to four parts are
     * read in order, and fields with no part stay 0; "12:05:07:250" fills all four.
     */
    public TimeComponents(String s) {
        s = StringUtils.replace(s, ".", ":");
        String[] parts = s.split(":");
        if (parts.length > 0) {
            hour = IntegerEx.valueOf(parts[0]);
        }

        if (parts.length > 1) {
            minute = IntegerEx.valueOf(parts[1]);
        }

        if (parts.length > 2) {
            second = IntegerEx.valueOf(parts[2]);
        }

        if (parts.length > 3) {
            millisecond = IntegerEx.valueOf(parts[3]);
        }
    }

    public static TimeComponents create(int hour, int minute, int second, int millisecond) {
        return new TimeComponents(hour, minute, second, millisecond);
    }

    public static TimeComponents create(int hour, int minute) {
        return create(hour, minute, 0, 0);
    }

    public static TimeComponents create(int hour, int minute, int second) {
        return create(hour, minute, second, 0);
    }

    public TimeComponents(int hour, int minute, int second, int millisecond) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    public TimeComponents(int hour, int minute, int second) {
        this(hour, minute, second, 0);
    }

    public TimeComponents(int hour, int minute) {
        this(hour, minute, 0);
    }

    /**
     * `Date`'s hour, minute and second getters use the local time zone. `millisecond` stays 0.
     */
    public TimeComponents(Date d) {
        hour = d.getHours();
        minute = d.getMinutes();
        second = d.getSeconds();
    }

    public TimeComponents() {

    }

    public TimeComponents(DateComponents d) {
        hour = d.hour;
        minute = d.minute;
        second = d.second;
    }

    public static TimeComponents now() {
        return createFromDateComponents(DateComponents.createFromDate(new Date()));
    }

    public static TimeComponents createFromString(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }

        return new TimeComponents(s);
    }

    public static TimeComponents createFromDuration(long duration) {
        TimeComponents timeComponents = new TimeComponents();
        timeComponents.addDuration(duration);
        return timeComponents;
    }

    public static TimeComponents createFromDate(Date d) {
        return new TimeComponents(d);
    }

    public static TimeComponents createFromDateComponents(DateComponents d) {
        return new TimeComponents(d);
    }

    /**
     * Carries seconds into minutes and then minutes into hours. For example, second 125 becomes
     * minute +2, second 5. Hours are never wrapped at 24.
     */
    private void optimize() {
        if (second >= 60) {
            minute += second / 60;
            second %= 60;
        }

        if (minute >= 60) {
            hour += minute / 60;
            minute %= 60;
        }

    }

    /**
     * Sub-second parts are dropped before the carry. For example, 3725400 ms adds 3725 seconds,
     * which becomes 1 h 2 m 5 s on a zero value.
     */
    public void addDuration(long duration) {
        second += (int) (duration / 1000L);
        optimize();
    }

    /**
     * Only the exact string "PT1M" has an effect; any other value is ignored. The minute increment
     * is not normalised, so minute can reach 60.
     */
    public void addDuration(String duration) {
        if ("PT1M".equals(duration)) {
            incMinute();
        }
    }

    private void incMinute() {
        minute++;
    }

    public boolean isBefore(TimeComponents other) {
        return compare(this, other) < 0;
    }

    public boolean isAfter(TimeComponents other) {
        return compare(this, other) > 0;
    }

    public boolean isAfterOrEqual(TimeComponents other) {
        return !isBefore(other);
    }

    /**
     * Orders by hour, then minute, then second; milliseconds are ignored, so 10:00:00:999 equals
     * 10:00:00:000.
     */
    public static int compare(TimeComponents tc0, TimeComponents tc1) {
        int result = Integer.compare(tc0.hour, tc1.hour);
        if (result == 0) {
            result = Integer.compare(tc0.minute, tc1.minute);
            if (result == 0) {
                result = Integer.compare(tc0.second, tc1.second);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(String.format(Locale.ENGLISH, "%d h", hour));
        }

        if (minute > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format(Locale.ENGLISH, "%d m", minute));
        }

        if ((second > 0) || (sb.length() == 0)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format(Locale.ENGLISH, "%d s", second));
        }

        return sb.toString();
    }

    public int toSeconds() {
        return hour * 3600 + minute * 60 + second;
    }

    public int toMilliseconds() {
        return toSeconds() * 1000 + millisecond;
    }
}
