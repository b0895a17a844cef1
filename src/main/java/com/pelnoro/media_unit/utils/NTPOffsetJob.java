/*
 * Runs the same server-time request as NTPJob but keeps the result as a static offset between the
 * device clock and server time, so now() can give corrected time without changing the system
 * clock.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.shared.objects.DateEx;

import java.util.Date;

public class NTPOffsetJob extends NTPJob
{
	public static long offset = 0L;

	private static final String TAG = NTPOffsetJob.class.getName();

	public static Date now()
	{
		// A device 5000 ms fast has offset 5000, so now() returns 5 s earlier than the raw clock.
		return new Date(System.currentTimeMillis() - offset);
	}

	public static String getOffsetAsString()
	{
		return NTPOffsetJob.getOffsetAsString(offset);
	}

	public static String getOffsetAsString(long offset)
	{
		String offsetStr = DateEx.getDifferenceString(Math.abs(offset));

		// The difference text is formatted from the magnitude; the sign is added separately.
		if (offset < 0) offsetStr = "-" + offsetStr;

		return offsetStr;
	}

	@Override
	protected void onReadyPending()
	{
		// A failed run (time 0) keeps the previous offset instead of resetting it.
		if (this.time != 0L) NTPOffsetJob.offset = new Date().getTime() - this.time;

		Log.d(TAG, "Ntp offset = " + NTPOffsetJob.offset);

		super.onReadyPending();
	}

	public static boolean isSupported()
	{
		return true;
	}
}
