/*
 * WorkManager worker that keeps the CPU awake while it starts PLDpmsService on the UI thread, then
 * waits 60 s. It returns retry so WorkManager runs it again, which keeps the service being
 * restarted periodically.
 */
package com.pelnoro.media_unit.utils;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelnoro.shared.objects.ThreadEx;

public class WakeService extends Worker {
    private static final String TAG = WakeService.class.getSimpleName();

    public WakeService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @androidx.annotation.NonNull
    @Override
    public Result doWork() {
        // The wake lock is held while this run of the work lasts and released when it ends.
        PowerManager.WakeLock wakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK, "pelnoro:wake:" + getClass().getName(), 0);
        try {
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    PLDpmsService.getInstance().start();
                }
            });

            // Blocks the worker thread, with the wake lock held, for one minute.
            SystemClock.sleep(60000);
            // Retry rather than success makes WorkManager reschedule the work.
            return Result.retry();
        } finally {
            WakeLockUtils.release(wakeLock);
        }
    }
}
