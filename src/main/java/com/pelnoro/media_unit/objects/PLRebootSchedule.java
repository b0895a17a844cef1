/*
 * Parses a reboot schedule from JSON and answers whether a given moment falls in it. The schedule
 * is a time of day plus an optional set of weekdays. onDataJSON fills both fields, and create
 * discards a schedule where neither was set. The two contains methods match hour, minute and, when
 * a weekday set exists, the day. getNextTrue builds on contains to step forward day by day to the
 * next matching minute.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.WeekDayConstants;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.TimeComponents;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

public class PLRebootSchedule
{
    private static final String TAG = PLRebootSchedule.class.getSimpleName();
	
	private TimeComponents time;
	/**
	 * Null means no day restriction, so contains accepts every day.
	 */
	public EnumSet<WeekDayConstants> weekdays = null;

	public PLRebootSchedule(JSONObjectEx data)
	{
		onDataJSON(data);
	}

	public static PLRebootSchedule create(JSONObjectEx data)
	{
        PLRebootSchedule result = new PLRebootSchedule(data);
        if (!result.isEmpty())
            return result;

        return null;
    }

	public void onDataJSON(JSONObjectEx data)
	{
		try
		{
			if (data.has("reboot_days"))
			{
				JSONArray array = data.getJSONArray("reboot_days");

				// When all seven flags are equal the set stays null and contains ignores the
				// weekday; only a mixed pattern builds a restricted set.
				if (!(array.getBoolean(1) == array.getBoolean(2)
						&& array.getBoolean(2) == array.getBoolean(3)
						&& array.getBoolean(3) == array.getBoolean(4)
						&& array.getBoolean(4) == array.getBoolean(5)
						&& array.getBoolean(5) == array.getBoolean(6)
						&& array.getBoolean(6) == array.getBoolean(7)))
				{
					// Positions 1 to 6 of the JSON array go to slots 2 to 7, and position 7 goes
					// to slot 1; position 0 and slot 0 are never read.
					boolean[] weekdays = new boolean[8];
					weekdays[2] = array.getBoolean(1);
					weekdays[3] = array.getBoolean(2);
					weekdays[4] = array.getBoolean(3);
					weekdays[5] = array.getBoolean(4);
					weekdays[6] = array.getBoolean(5);
					weekdays[7] = array.getBoolean(6);
					weekdays[1] = array.getBoolean(7);
					this.weekdays = WeekDayConstants.create(weekdays);
				}
			}

			if (data.has("reboot_time"))
			{
				time = new TimeComponents(data.getString("reboot_time"));
			}
		} catch (JSONException e)
		{
			// A failure while reading reboot_days also skips the reboot_time step, since both
			// share this try.
			e.printStackTrace();
		}
	}

	public boolean contains(Date date)
	{
		if (time == null || time.hour != date.getHours()) return false;
		if (time.minute != date.getMinutes()) return false;

		if (weekdays != null)
		{
			WeekDayConstants today = DateEx.getDayOfWeek(date);
			if (!weekdays.contains(today)) return false;
		}

		return true;
	}

    public boolean contains(DateComponents date)
    {
        Log.d(TAG, "Check if contains "+date.hour+","+date.minute);

        if (time == null || time.hour != date.hour) return false;
        if (time.minute != date.minute) return false;

        if (weekdays != null)
        {
            WeekDayConstants today = date.getDayOfWeek();
            Log.d(TAG, "Check if contains weekday "+today.name());
            if (!weekdays.contains(today)) return false;
        }

        Log.d(TAG, "Found match ");

        return true;
    }

    private boolean isEmpty()
    {
        return time == null && weekdays == null;
    }

	/**
	 * Mutates and returns the passed object. Example: with time 03:00, weekdays {Friday} and date
	 * Tuesday 14:20, the date becomes Tuesday 03:00, which is before now, so it moves to
	 * Wednesday. The loop then tries Wednesday and Thursday and returns Friday 03:00. Returns null
	 * when there is no time or no match within seven tries.
	 */
	public DateComponents getNextTrue(DateComponents date)
	{
        if (isEmpty() || time == null) return  null;
		// Inside the scheduled minute the input is returned unchanged, with its seconds kept.
		if (contains(date)) return date;

		date.hour = time.hour;
		date.minute = time.minute;
		date.second = 0;
		date.millisecond = 0;

		Date now = new Date();
		if (date.toDate().getTime() < now.getTime())
			date.addDuration("P1D");

		for (int i = 0; i < 7; i++)
		{
			if (contains(date)) return date;
			date.addDuration("P1D");
		}
		return null;
	}
}
