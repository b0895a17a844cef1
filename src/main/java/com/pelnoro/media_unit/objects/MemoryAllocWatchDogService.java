/*
 * Runs a LowMemoryJob on a timer and reboots the unit through PLSystemAPI after repeated
 * low-memory results. start schedules onTick every five minutes on a single-thread executor, and
 * stop cancels that timer. The static timer and failedCounter are shared by all calls. onTick
 * counts consecutive low-memory results and clears the count on any success.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.LowMemoryJob;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class MemoryAllocWatchDogService {

    private static final String TAG = MemoryAllocWatchDogService.class.getName();

    private static final int CRASH_FAILED_COUNTER = 5;
    /**
     * One hour in milliseconds (3,600,000), compared with uptime so that no reboot happens in the
     * first hour after boot.
     */
    private static final int CRASH_FAILED_TIMEOUT = 60 * 60 * 1000;

    private static final Executor executor = ExecutorsEx.newSingleThreadExecutor(1);
    private static ThreadEx.ScheduledRunnable timer;
    private static int failedCounter = 0;

    private static Executor getExecutor() {
        return executor;
    }

    public static boolean isSupported() {
        return false;
    }

    public static void start() {
        // isSupported returns false, so start returns here and sets up no timer.
        if (!isSupported())
            return;

        if (timer == null) {
            Log.d(TAG, "Setting up timer");
            timer = ThreadEx.scheduleWithFixedDelay(MemoryAllocWatchDogService::onTick, getExecutor(), 5, TimeUnit.MINUTES, "memorywatchdog");
        }
    }

    public static void stop() {
        if (timer != null) {
            Log.d(TAG, "Stopping up timer");
            timer.cancel();
            timer = null;
        }
    }

    private static void onTick() {
        final LowMemoryJob obj = new LowMemoryJob();
        // The listener is registered before go() is called, so it is in place when the job
        // reports.
        obj.OnBusyListeners.addOnce(new OnReadyListener<LowMemoryJob>() {
            @Override
            public void onReady(LowMemoryJob sender) {
                if (!obj.isLowMemory) {
                    failedCounter = 0;

                    Log.d(TAG, "Allocating 8 MB data - OK");
                } else {
                    failedCounter++;

                    Log.d("MemoryWatchDog", "Allocating 8 MB data - Failed - " + failedCounter + " - " + SystemClock.elapsedRealtime());
                    // Needs more than five failures in a row, so the sixth at the earliest, which
                    // is about 30 minutes of failures at the five-minute spacing. Uptime must also
                    // be past one hour.
                    if (failedCounter > CRASH_FAILED_COUNTER && SystemClock.elapsedRealtime() > CRASH_FAILED_TIMEOUT) {
                        PLSystemAPI.reboot("Could not allocate 8MB memory");
                    }
                }
            }
        });

        obj.go();
    }
}
