/*
 * Runs PLReportJob repeatedly, one at a time, on the UI thread timer. start posts a single runner
 * after getDelay. When the runner fires, it marks the service busy, notifies both listener sets,
 * lazily starts the network listeners and runs a report job. The job's completion clears runner
 * and busy and calls start(false) to schedule the next run a full interval later. pendingUpdate
 * records when the posted run is due.
 */
package com.pelnoro.media_unit.objects;

import android.content.res.Resources;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.RandomEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

public class PLReportService
{
    // bounds of the report interval in milliseconds
    public final static int INTERVAL_MIN = 30 * 1000; // 30 seconds
    public final static int INTERVAL_MAX = 24 * 60 * 60 * 1000; // 24 hours

    private final static String TAG = PLReportService.class.getSimpleName();
    /**
     * Non-null from scheduling until the job's onReady, so any call to start during that time does
     * nothing.
     */
    private static Runnable runner = null;
    private static boolean isBusy = false;
    private static NTPDate pendingUpdate;

    public static boolean isBusy()
    {
        return isBusy;
    }

    public static OnBusyListeners<PLReportService> OnBusyListeners = new OnBusyListeners<>();
    public static OnBusyListeners<PLReportService> OnBusyListenersOnUI = new OnBusyListeners<>(true);

    private static NetworkStrengthListener networkStrengthListener;
    private static NetworkListener networkListener;

    public static void start(boolean random)
    {
        if (runner == null)
        {
            runner = new Runnable()
            {
                @Override
                public void run()
                {
                    isBusy = true;
                    OnBusyListeners.onState(isBusy, null);
                    OnBusyListenersOnUI.onState(isBusy, null);

                    if (networkListener == null)
                    {
                        networkListener = new NetworkListener();
                        networkListener.start();
                    }

                    if (networkStrengthListener == null)
                    {
                        networkStrengthListener = new NetworkStrengthListener();
                        networkStrengthListener.threshold = 5;
                        networkStrengthListener.start();
                    }

                    Log.d(TAG, "ReportJob starting");
                    PLReportJob report = new PLReportJob();

                    report.OnBusyListenersOnUI.add(new OnReadyListener<PLReportJob>()
                    {
                        @Override
                        public void onReady(PLReportJob object)
                        {
                            Log.d(TAG, "ReportJob done");

                            runner = null;
                            isBusy = false;
                            OnBusyListeners.onState(isBusy, null);
                            OnBusyListenersOnUI.onState(isBusy, null);
                            // Passing false schedules the next run after the full interval rather
                            // than a random share of it.
                            start(false);
                        }
                    });
                    report.go();
                }
            };

            int delay = getDelay(random);
            // Not cleared when the run starts, so it keeps the last scheduled time until the next
            // start replaces it.
            pendingUpdate = NTPDate.createFromFuture(delay);
            ThreadEx.runOnUIThread(runner, delay);
        }
    }

    public static void start()
    {
        start(true);
    }

    private static Resources getResources()
    {
        return ApplicationEx.getInstance().getResources();
    }

    public static Date getScheduledUpdate()
    {
        // Null until start has scheduled a run; otherwise derived from pendingUpdate and the
        // unrandomised interval through DateEx.getDateInFuture.
        return (pendingUpdate != null) ? DateEx.getDateInFuture(pendingUpdate.toDate(), PLReportService.getDelay(false), 100) : null;
    }
    
    /**
     * Starts from the SyncInterval resource. A login auth error switches to SyncIntervalFast;
     * otherwise a positive report interval wins over a positive general interval. Example: a
     * server report interval of 10 000 is raised to 30 000 by the clamp.
     */
    public static int getDelay(boolean random)
    {
        int interval = getResources().getInteger(R.integer.SyncInterval);

        PLResponse data = ApplicationEx.getInstance().getData();
        if (data != null)
        {
            // we're waiting for authentication
            if (data.status == PLServerStatusConstants.ERR_AUTH_LOGIN)
            {
                interval = getResources().getInteger(R.integer.SyncIntervalFast);
            }
            else
            {
                if (data.getReportInterval() > 0)
                    interval = data.getReportInterval();
                else if (data.getInterval() > 0)
                    interval = data.getInterval();
            }
        }

        if (interval < INTERVAL_MIN) interval = INTERVAL_MIN;
        if (interval > INTERVAL_MAX) interval = INTERVAL_MAX;

        // With random, the delay is a RandomEx value between 0 and the clamped interval.
        return random ? RandomEx.nextInt(0, interval) : interval;
    }
}
