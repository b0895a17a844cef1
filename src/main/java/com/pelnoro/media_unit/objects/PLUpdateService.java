/*
 * Works out when the next update may run from elapsed-time NTP dates: an optional one-shot time
 * and a daily time, with getScheduledUpdate returning the earlier of the two.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.ListsEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PLUpdateService {

    public static Date getScheduledOneshotUpdate() {
        // The one-shot falls at an elapsed time of 480000 ms (8 minutes) and is dropped once that
        // moment has passed.
        NTPDate date = NTPDate.createFromElapsedTime(480000L);

        if(date.getElapsedTime() > NTPDate.now().getElapsedTime()) {
            return date.toDate();
        }else {
            return null;
        }
    }

    public static Date getScheduledDailyUpdate() {
        NTPDate day = NTPDate.createFromElapsedTime(86400000L);

        // Steps forward a day at a time until reaching now. At an elapsed time of 3.5 days the
        // loop goes 1, 2, 3, 4 and returns day 4.
        while(day.getElapsedTime() < NTPDate.now().getElapsedTime()) {
            day = NTPDate.createFromElapsedTime(day.getElapsedTime() + 86400000L);
        }
        return day.toDate();
    }

    public static List<Date> getScheduledUpdates() {
        List<Date> dates = new ArrayList<>();

        Date oneshot = getScheduledOneshotUpdate();
        if(oneshot != null) {
            dates.add(oneshot);
        }

        Date daily = getScheduledDailyUpdate();
        if(daily != null) {
            dates.add(daily);
        }

        return dates;
    }

    public static Date getScheduledUpdate() {
        // The list holds one or two dates, since the daily date is never null.
        return ListsEx.min(getScheduledUpdates());
    }
}
