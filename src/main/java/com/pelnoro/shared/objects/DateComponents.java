package com.pelnoro.shared.objects;

import com.pelnoro.media_unit.enums.WeekDayConstants;
import com.pelnoro.media_unit.utils.NTPDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A local date and time split into fields (month is 1-12). Ordering and equality follow the
 * instant the fields describe, so fields that overflow (minute 60) still compare correctly.
 */
public class DateComponents implements Comparable<DateComponents> {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    public DateComponents() {

    }

    public DateComponents(DateComponents other) {
        cloneFrom(other);
    }

    public DateComponents(Date date) {
        setTime(date.getTime());
    }

    public static DateComponents now() {
        return new DateComponents(new Date());
    }

    public static DateComponents createFromDate(Date date) {
        return new DateComponents(date);
    }

    public static DateComponents createFrom(NTPDate date) {
        return new DateComponents(date.toDate());
    }

    public static DateComponents createFrom(DateComponents other) {
        return new DateComponents(other);
    }

    /**
     * timeout is in milliseconds, like NTPDate.createFromFuture.
     */
    public static DateComponents createFromFuture(long timeout, DateComponents from) {
        DateComponents result = new DateComponents(from);
        result.addDuration(timeout);
        return result;
    }

    /**
     * Digit groups fill year, month, day, hour, minute, second and millisecond in order, so
     * "2024-05-01", "2024-05-01 08:30" and "2024-05-01T08:30:00" all parse as local time.
     */
    public static DateComponents createFromString(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }

        String[] parts = StringUtils.split(s, "-:.TZ /");
        int[] values = new int[7];
        for (int i = 0; i < parts.length && i < values.length; i++) {
            values[i] = IntegerEx.valueOf(parts[i]);
        }

        DateComponents result = new DateComponents();
        result.year = values[0];
        result.month = values[1];
        result.day = values[2];
        result.hour = values[3];
        result.minute = values[4];
        result.second = values[5];
        result.millisecond = values[6];
        return result;
    }

    /**
     * The smaller of the two; a null side yields the other one.
     */
    public static DateComponents min(DateComponents a, DateComponents b) {
        if (a == null) return b;
        if (b == null) return a;
        return b.isBefore(a) ? b : a;
    }

    public void cloneFrom(DateComponents other) {
        year = other.year;
        month = other.month;
        day = other.day;
        hour = other.hour;
        minute = other.minute;
        second = other.second;
        millisecond = other.millisecond;
    }

    /**
     * A null time leaves the date unchanged, which is how a schedule without a time bound behaves.
     */
    public void cloneFrom(TimeComponents time) {
        if (time != null) {
            set(time);
        }
    }

    /**
     * Takes the time of day from time and keeps the date. Overflow such as 17:60 moves on to 18:00.
     */
    public void set(TimeComponents time) {
        hour = time.hour;
        minute = time.minute;
        second = time.second;
        millisecond = time.millisecond;
        setTime(getTime());
    }

    public void addDuration(long duration) {
        setTime(getTime() + duration);
    }

    /**
     * ISO 8601 duration such as "P1D", "-P1D" or "PT1M". Calendar units keep the wall-clock time,
     * so "P1D" lands on the same local time across a DST change.
     */
    public void addDuration(String duration) {
        int sign = duration.startsWith("-") ? -1 : 1;
        boolean time = false;
        int value = 0;
        GregorianCalendar cal = toCalendar();
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                value = value * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'T': time = true; break;
                case 'Y': cal.add(Calendar.YEAR, sign * value); break;
                case 'M': cal.add(time ? Calendar.MINUTE : Calendar.MONTH, sign * value); break;
                case 'W': cal.add(Calendar.WEEK_OF_YEAR, sign * value); break;
                case 'D': cal.add(Calendar.DAY_OF_MONTH, sign * value); break;
                case 'H': cal.add(Calendar.HOUR_OF_DAY, sign * value); break;
                case 'S': cal.add(Calendar.SECOND, sign * value); break;
            }
            value = 0;
        }
        setFrom(cal);
    }

    public WeekDayConstants getDayOfWeek() {
        return WeekDayConstants.create(toDate());
    }

    public long getTime() {
        GregorianCalendar cal = toCalendar();
        long time = cal.getTimeInMillis();
        GregorianCalendarEx.freeInstance(cal);
        return time;
    }

    public Date toDate() {
        return new Date(getTime());
    }

    public boolean isBefore(DateComponents other) {
        return getTime() < other.getTime();
    }

    public boolean isBefore(Date other) {
        return getTime() < other.getTime();
    }

    public boolean isAfter(DateComponents other) {
        return getTime() > other.getTime();
    }

    public boolean isAfterOrEqual(DateComponents other) {
        return !isBefore(other);
    }

    @Override
    public int compareTo(DateComponents other) {
        return Long.compare(getTime(), other.getTime());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateComponents && getTime() == ((DateComponents) other).getTime();
    }

    @Override
    public int hashCode() {
        return ObjectEx.hashCode(getTime());
    }

    private GregorianCalendar toCalendar() {
        GregorianCalendar cal = GregorianCalendarEx.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal;
    }

    private void setTime(long time) {
        GregorianCalendar cal = GregorianCalendarEx.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(time);
        setFrom(cal);
    }

    /**
     * Reads the fields and hands the calendar back to the pool.
     */
    private void setFrom(GregorianCalendar cal) {
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        millisecond = cal.get(Calendar.MILLISECOND);
        GregorianCalendarEx.freeInstance(cal);
    }
}
