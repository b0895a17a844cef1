/*
 * Keeps the device clock in step with the server. A singleton that, once started, posts a tick on
 * the UI thread every interval; each tick runs an NTPJob, applies a positive result through
 * PLSystemAPI.setSystemTime and schedules the next tick. A registered receiver handles
 * time-adjusted broadcasts by adding to adjustedTime, saving the timestamp to a data file and
 * notifying change listeners for jumps over 10 s. A fixed-delay timer writes the current clock to
 * that file every 10 minutes once a time has been seen. Busy state is static and published around
 * each job, and disable drops job results until its timeout ends.
 */
package com.pelnoro.media_unit.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NTPService
{
	/**
	 * 10 minutes; UPDATE_INTERVAL (15 minutes) is the fallback when the server interval cannot be
	 * read.
	 */
	private final static int SAVE_INTERVAL = 10 * 60 * 1000;
	private static final int UPDATE_INTERVAL = 15 * 60 * 1000;

	private static final String TAG = NTPService.class.getName();

	public static NTPService instance;

	private ThreadEx.ScheduledRunnable saveTimer;

	/**
	 * Kept in one field so the same Runnable can be removed before it is posted again, which keeps
	 * at most one tick pending.
	 */
	private final Runnable tick = this::onTick;

	private static boolean isRunning = false;
	private static boolean isBusy = false;
	private static boolean isDisabled = false;

	/**
	 * When the next tick is due; null while a job runs or after stop.
	 */
	private static NTPDate pendingSyncDate;
	private static long timeout = 0L;
	/**
	 * Runs when a disable period ends, clearing both the deadline and the flag.
	 */
	private static final Runnable enable = new Runnable()
	{
		@Override
		public void run()
		{
			NTPService.timeout = 0L;
			NTPService.isDisabled = false;
			ThreadEx.removeCallbacks(enable);
		}
	};

	private HTPDateStatusConstants status;
	private final BroadcastReceiver onTimeChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (StringUtils.equals("pelnoro.intent.TIME_ADJUSTED", intent.getAction()) ||
				StringUtils.equals("pelnoro.intent.action.TIME_ADJUSTED", intent.getAction()))
			{
				long timestamp = intent.getLongExtra("timestamp", 0L);
				long difference = intent.getLongExtra("difference", 0L);
				long oldTimestamp = intent.getLongExtra("oldTimestamp", 0L);

				// Broadcast times must pass the same check as server times; a missing extra reads
				// as 0 and is ignored.
				if (NTPJob.isValidTimestamp(timestamp))
				{
					onDateTimeSuccess(oldTimestamp, timestamp, difference);
				}
			}
		}
	};

	/**
	 * Running sum of the differences reported by broadcasts.
	 */
	public static long adjustedTime = 0L;
	private static boolean hasTime = false;


	public static OnBusyListeners<NTPService> OnBusyListeners = new OnBusyListeners<NTPService>();
	public static OnBusyListeners<NTPService> OnBusyListenersOnUI = new OnBusyListeners<NTPService>(true);
	public static OnChangedListeners<NTPService> OnChangedListenersOnUI = new OnChangedListeners<NTPService>(true);

	public enum HTPDateStatusConstants
	{
		WAITING,
		FAILED_SYNC,
		SUCCESSFUL_SYNC
	}

	public static boolean isSupported()
	{
		return !UnitTypeConstants.isSony();
	}

	/**
	 * timeout is in milliseconds
	 */
	public static void disable(int timeout)
	{
		// The deadline uses elapsedRealtime, so changes to the clock do not shorten it, and it can
		// only move later: disable(60000) at 1000 sets 61000, and disable(5000) at 2000 (7000) is
		// ignored.
		long newTimeout = SystemClock.elapsedRealtime() + timeout;
		if (newTimeout > NTPService.timeout)
		{
			NTPService.timeout = newTimeout;
			NTPService.isDisabled = true;

			ThreadEx.removeCallbacks(NTPService.enable);
			ThreadEx.runOnBackgroundThread(NTPService.enable, timeout);
		}
	}

	public static void enable()
	{
		// Clears the flag at once but leaves the deadline and the posted enable runnable, so later
		// shorter disable calls are still compared against the old deadline.
		NTPService.isDisabled = false;
	}

	public static boolean isBusy()
	{
		return NTPService.isBusy;
	}

	public static boolean isDisabled()
	{
		return NTPService.isDisabled;
	}

	private NTPService()
	{
		status = HTPDateStatusConstants.WAITING;
		startReceiver();
	}

	public static Date getDateForNextSync()
	{
		if (pendingSyncDate != null) return pendingSyncDate.toDate();

		return null;
	}

	public static NTPService getInstance()
	{
		if (instance == null) instance = new NTPService();

		return instance;
	}

	private void startReceiver()
	{
		Context applicationContext = ApplicationEx.getInstance().getApplicationContext();

		IntentFilter filter = new IntentFilter();
		filter.addAction("pelnoro.intent.TIME_ADJUSTED");
		filter.addAction("pelnoro.intent.action.TIME_ADJUSTED");

		// Android 13 and later require an explicit export flag; on both paths only senders holding
		// the named permission reach this receiver.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			applicationContext.registerReceiver(onTimeChangedReceiver, filter, "pelnoro.permission.TIME_ADJUSTED", null, Context.RECEIVER_EXPORTED);
		else
			applicationContext.registerReceiver(onTimeChangedReceiver, filter, "pelnoro.permission.TIME_ADJUSTED", null);
	}

	public synchronized void start()
	{
		// isRunning is static, so a second start does nothing until stop clears it.
		if (!PLSystemAPI.isAvailable()) return;
		if (!isSupported()) return;
		if (isRunning) return;

		isRunning = true;

		ThreadEx.removeCallbacks(tick);

		// The first sync comes after one full interval; requestTick forces one sooner.
		pendingSyncDate = NTPDate.createFromFuture(getInterval());

		// schedule ntp syncs with server
		ThreadEx.runOnUIThread(tick, getInterval());

		// periodically back up the current time once a time has been received
		saveTimer = ThreadEx.scheduleWithFixedDelay(() ->
		{
			// Writes the current device clock only after a broadcast has set hasTime.
			if (NTPService.hasTime) FileEx.writeLong(NTPService.getFile(), new Date().getTime());
		}, FileEx.getWriteExecutor(), SAVE_INTERVAL, TimeUnit.MILLISECONDS, NTPService.class.getName() + ":saveTimer");
	}

	public synchronized void stop()
	{
		// A job already running is not cancelled; its listener sees isRunning false and does not
		// schedule another tick. The receiver stays registered.
		isRunning = false;

		pendingSyncDate = null;

		ThreadEx.removeCallbacks(tick);

		if (saveTimer != null)
		{
			saveTimer.cancel();
			saveTimer = null;
		}
	}

	public boolean requestTick()
	{
		// Returns false without starting anything while a job is in flight.
		if (!isBusy())
		{
			onTick();
			return true;
		}
		else
		{
			return false;
		}
	}

	private void onTick()
	{
		this.onBusyMode(true);

		// Cleared so getDateForNextSync returns null while the job runs.
		pendingSyncDate = null;

		NTPJob job = new NTPJob();

		job.OnBusyListenersOnUI.addOnce(new OnReadyListener<NTPJob>()
		{
			@Override
			public void onReady(NTPJob value)
			{
				// While disabled the result is dropped, with no status change and no clock change;
				// the clock is only set for a positive time.
				if (!isDisabled) NTPService.this.onDateTime(value.time, (value.time > 0));

				NTPService.this.onBusyMode(false);

				// Checked after the job, so a stop during the run prevents rescheduling.
				if (!isRunning) return;

				pendingSyncDate = NTPDate.createFromFuture(getInterval());

				ThreadEx.removeCallbacks(tick);
				ThreadEx.runOnUIThread(tick, getInterval());
			}
		});

		job.go();
	}

	private int getInterval()
	{
		try
		{
			// Any exception from the server interval falls back to UPDATE_INTERVAL.
			return PLResponse.getInstance().getTimeInterval();
		}
		catch (Exception e)
		{
			return UPDATE_INTERVAL;
		}
	}

	public static File getFile()
	{
		return PLStorage.getFile(PLStorageFolderConstants.DATA, "time.dat");
	}

	private void onDateTimeSuccess(long oldTimestamp, long timestamp, long difference)
	{
		// adjust our time record if system time adjusted
		NTPService.adjustedTime += difference;
		Log.d(TAG, String.format("Adjusted time from %s to %s (%d for total %d)", new Date(oldTimestamp).toLocaleString(), new Date(timestamp).toLocaleString(), difference, adjustedTime));
		FileEx.writeLongAsync(NTPService.getFile(), timestamp);
		NTPService.hasTime = true;

		// notify listeners only if more than 10 seconds
		if (Math.abs(difference) > 10000) OnChangedListenersOnUI.onChanged(this);
	}

	public void onDateTime(long timestamp, boolean adjustTime)
	{
		this.onDateTime(timestamp, adjustTime, false);
	}

	public void onDateTime(long timestamp, boolean adjustTime, boolean silent)
	{
		Log.d(TAG, "onDateTime : " + timestamp);
		// A failure only moves WAITING to FAILED_SYNC, so after one success later failures leave
		// SUCCESSFUL_SYNC.
		if (timestamp > 0)
		{
			status = HTPDateStatusConstants.SUCCESSFUL_SYNC;
		}
		else if (status == HTPDateStatusConstants.WAITING)
		{
			status = HTPDateStatusConstants.FAILED_SYNC;
		}

		// Status is updated even without the system API, but the clock is only set when it is
		// available.
		if (!PLSystemAPI.isAvailable()) return;

		long now = new Date().getTime();
		long difference = timestamp - now;

		try
		{
			Log.d(TAG, String.format("Adjusting time from %s to %s (%d for %d)", new Date().toLocaleString(), new Date(timestamp).toLocaleString(), difference, adjustedTime + difference));
		}
		catch (Exception e){} //ignore

		if (adjustTime) PLSystemAPI.setSystemTime(timestamp, silent);
	}

	private void onBusyMode(boolean busy)
	{
		NTPService.isBusy = busy;
		// Both listener sets receive the same state.
		OnBusyListeners.onState(busy, this);
		OnBusyListenersOnUI.onState(NTPService.isBusy, this);
	}

	public static void onStartup()
	{
		// Unsupported units never start, and exceptions from start are swallowed so startup
		// carries on.
		if (!NTPService.isSupported()) return;

		try
		{
			getInstance().start();
		}
		catch (Exception e){} //ignore
	}
}
