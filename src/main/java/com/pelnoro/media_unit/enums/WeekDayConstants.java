/*
 * Maps dates, calendars and boolean day flags to weekday constants. The NTPDate overload converts
 * to a Date. The Date overload reads that Date through a calendar set to the default time zone.
 * Both then end in the Calendar overload, which switches on DAY_OF_WEEK. The boolean-array
 * overload builds a set from flags indexed by Calendar's day numbers. Null input yields null, or
 * an empty set for the array overload.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.GregorianCalendarEx;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Enum describing days in week */

public enum WeekDayConstants
{
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY,
    ;

    public static WeekDayConstants create(NTPDate date)
    {
        return (date != null) ? create(date.toDate()) : null;
    }

    public static WeekDayConstants create(Date date)
    {
        if (date != null)
        {
            // The calendar comes from GregorianCalendarEx and is passed back with freeInstance
            // once the weekday has been read. Setting the default time zone makes the day follow
            // local time, so an instant near midnight can map to different days on devices in
            // different zones.
            GregorianCalendar cal = GregorianCalendarEx.getInstance();
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTime(date);

            WeekDayConstants dayOfWeek = create(cal);

            GregorianCalendarEx.freeInstance(cal);

            return dayOfWeek;
        }

        return null;
    }

    /**
     * The array is indexed by Calendar constants, where SUNDAY is 1 and SATURDAY is 7. It
     * therefore needs at least eight entries, and slot 0 is never read. For example, setting
     * ldDays[2] adds MONDAY. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static EnumSet<WeekDayConstants> create(boolean[] ldDays)
    {
        EnumSet<WeekDayConstants> days = EnumSet.noneOf(WeekDayConstants.class);

        if (ldDays != null)
        {
            if (ldDays[Calendar.MONDAY ])
                days.add(MONDAY);

            if (ldDays[Calendar.TUESDAY ])
                days.add(TUESDAY);

            if (ldDays[Calendar.WEDNESDAY ])
                days.add(WEDNESDAY);

            if (ldDays[Calendar.THURSDAY ])
                days.add(THURSDAY);

            if (ldDays[Calendar.FRIDAY ])
                days.add(FRIDAY);

            if (ldDays[Calendar.SATURDAY ])
                days.add(SATURDAY);

            if (ldDays[Calendar.SUNDAY ])
                days.add(SUNDAY);
        }

        return days;
    }

    public static WeekDayConstants create(Calendar cal)
    {
        if (cal != null)
        {
            // A DAY_OF_WEEK value outside the seven cases falls through to the null return.
            switch (cal.get(Calendar.DAY_OF_WEEK))
            {
                case Calendar.MONDAY: return MONDAY ;
                case Calendar.TUESDAY: return TUESDAY ;
                case Calendar.WEDNESDAY: return WEDNESDAY ;
                case Calendar.THURSDAY: return THURSDAY ;
                case Calendar.FRIDAY: return FRIDAY ;
                case Calendar.SATURDAY: return SATURDAY ;
                case Calendar.SUNDAY: return SUNDAY ;
            }
        }

        return null;
    }
}
