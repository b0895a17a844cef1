/*
 * Runs sync jobs one after another on a timer driven by the UI thread. start() builds a single
 * runner and schedules it after getDelay(). When it fires, it starts a PLSyncJob. When that job
 * reports ready, the runner is cleared and start(false) schedules the next one. The static runner
 * field marks the current schedule, so runners replaced by restart() do nothing when they fire.
 * delay() raises a shared counter, and while it is above zero a firing runner reschedules instead
 * of syncing.
 */
package com.pelnoro.media_unit.objects;

import android.content.res.Resources;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.RandomEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

public class PLSyncService {
    /**
     * Lower and upper clamp for getDelay in milliseconds: 30 seconds and 24 hours.
     */
    public static final int INTERVAL_MIN = 30000;
    public static final int INTERVAL_MAX = 86400000;
    public static OnBusyListeners<PLSyncJob> OnBusyListeners = new OnBusyListeners<>();
    public static OnBusyListeners<PLSyncJob> OnBusyListenersOnUI = new OnBusyListeners<>(true);
    public static NTPDate pendingUpdate;
    public static boolean running;
    /**
     * Number of delay() windows still open; a runner only syncs when this is zero.
     */
    private static int delayed;
    private static final String TAG = "PLSyncService";
    /**
     * The one runnable currently scheduled or running; callbacks compare against it to tell
     * whether they are still current.
     */
    private static Runnable runner;

    /**
     * Holds back sync runs for the specified number of milliseconds, counted on the ui thread
     */
    public static void delay(int timer) {
        // Each call adds one and removes it after timer ms, so overlapping calls stack and syncing
        // stays held back until the last window ends.
        delayed++;
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                delayed--;
            }
        }, timer);
    }

    public static void onBusyChanged() {
        boolean isBusy = isBusy();
        Log.d(TAG, "Sync = " + isBusy);
        OnBusyListeners.onState(isBusy, null);
        OnBusyListenersOnUI.onState(isBusy, null);
    }

    public static boolean isBusy() {
        return running;
    }

    public static void pause() {
    }

    public static void resume() {
    }

    public static void start() {
        start(true);
    }

    public static void start(final boolean initial) {
        Log.d(TAG, "start");
        // Only one schedule exists at a time; a second start() while a runner is pending or its
        // job is running does nothing.
        if (runner == null) {
            runner = new Runnable() {
                @Override
                public void run() {
                    // Superseded by a restart? Drop this run
                    if (runner != this) {
                        return;
                    }
                    final Runnable self = this;

                    // Delayed? Reschedule and check again later
                    if (delayed > 0) {
                        // The runner must be cleared first, otherwise start() would see it
                        // non-null and schedule nothing.
                        runner = null;
                        start(false);
                        return;
                    }

                    // And start syncing
                    running = true;
                    PLSyncJob job = new PLSyncJob();
                    job.OnBusyListenersOnUI.add(new OnReadyListener<PLSyncJob>() {
                        @Override
                        public void onReady(PLSyncJob sender) {
                            // If restart() replaced the runner while this job ran, the finishing
                            // job must not clear or reschedule over the new one.
                            if (runner != self) {
                                return;
                            }
                            runner = null;
                            running = false;
                            start(false);
                        }
                    });
                    job.go();
                }
            };

            int delay = getDelay(initial);
            // Records the planned run time for getScheduledUpdate().
            pendingUpdate = NTPDate.createFromFuture(delay);
            ThreadEx.runOnUIThread(runner, delay);
        }
    }

    public static void restart() {
        // Dropping the reference orphans any pending runner or running job, because both check
        // runner identity before acting.
        runner = null;
        pendingUpdate = null;
        running = false;
        start();
    }

    public static Date getScheduledUpdate() {
        return pendingUpdate != null ? pendingUpdate.toDate() : null;
    }

    /**
     * Example: a server interval of 10000 is raised to 30000; with initial set, the result is a
     * random value from RandomEx between 0 and 30000, which spreads first runs apart.
     */
    public static int getDelay(boolean initial) {
        // Default value
        int delay = getResources().getInteger(R.integer.SyncInterval);
        PLResponse response = ApplicationEx.getInstance().getData();
        if (response != null) {
            // Authentication failed: retry faster
            if (response.status == PLServerStatusConstants.ERR_AUTH_LOGIN) {
                delay = getResources().getInteger(R.integer.SyncIntervalFast);
            } else if (response.getInterval() > 0) {
                delay = response.getInterval();
            }
        }

        if (delay < INTERVAL_MIN) {
            delay = INTERVAL_MIN;
        }
        if (delay > INTERVAL_MAX) {
            delay = INTERVAL_MAX;
        }
        return initial ? RandomEx.nextInt(0, delay) : delay;
    }

    private static Resources getResources() {
        return ApplicationEx.getInstance().getResources();
    }
}
