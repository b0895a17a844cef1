/*
 * Startup job that waits until the system clock reaches a known-good floor before fixing the
 * NTPDate reference. The floor is the time saved by NTPService or the build time, whichever is
 * later. If the clock is behind, go2 hands the floor to NTPService, and go3 and go4 poll every 500
 * ms until the clock catches up or the wait budget runs out; go5 then captures the reference and
 * signals readiness.
 */
package com.pelnoro.media_unit.utils;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Locale;

public class NTPInitialJob extends Job<NTPInitialJob> {
    private static final String TAG = NTPInitialJob.class.getName();
    /**
     * Two minutes: a clock within this distance of the floor gets a 1 s wait budget, otherwise 20
     * s.
     */
    private static final int DATETIME_ALLOWED_DIFFERENCE = 2 * 60 * 1000;
    private static final int TIMEOUT_SHORT = 1000;
    private static final int TIMEOUT_INTERVAL = 500;
    private static final int TIMEOUT_MAX = 20000;
    public static long time = 0;
    private int timeout;
    public long started;

    public boolean isSupported() {
        return PLSystemAPI.isAvailable();
    }

    @Override
    protected void go1() {
        Log.d(TAG, "go1");
        // Without PLSystemAPI the file and build-time floor is skipped and go2 runs with the
        // static time as it stands. On a first run that is 0, so go4 finishes at once and go5 sets
        // no reference.
        if (!isSupported()) {
            getExecutor().execute(this::go2);
            return;
        }

        // time is static, so a later run reuses the floor found earlier instead of reading the
        // file again.
        if (time == 0) {
            if (NTPService.getFile().exists()) {
                time = FileEx.readLong(NTPService.getFile());
            }

            if (time == 0 || time < BuildConfigEx.getBuildTime()) {
                time = BuildConfigEx.getBuildTime();
            }
        }
        Log.d(TAG, "Initial time : " + time);

        {
            final long timeMillis = System.currentTimeMillis();
            // Only a clock behind the floor needs waiting for; otherwise readiness is signalled at
            // once and no reference is set here.
            if (time > timeMillis) {
                Log.d(TAG, "Initial time ! " + time);
                ThreadEx.runOnUIThread(this::go2);
                return;
            }
        }

        Log.d(TAG, "Initial time !! " + time);
        onReadyPending();
    }

    private void go2() {
        Log.d(TAG, "go2");

        started = SystemClock.elapsedRealtime();
        NTPService.getInstance().onDateTime(time, false);
        ThreadEx.runOnExecutor(getExecutor(), this::go3, TIMEOUT_INTERVAL);
    }

    private void go3() {
        Log.d(TAG, "go3");

        timeout = TIMEOUT_MAX;
        // For example, a clock 5 minutes behind exceeds the allowed difference and keeps the 20 s
        // budget.
        final long timeDiff = Math.abs(System.currentTimeMillis() - time);
        Log.d(TAG, String.format(Locale.ENGLISH, "Adjusting system clock by %d ms", timeDiff));

        if (timeDiff < DATETIME_ALLOWED_DIFFERENCE) {
            timeout = TIMEOUT_SHORT;
        }

        go4();
    }

    private void go4() {
        Log.d(TAG, "go4");

        // Stops when the budget is spent or the clock has reached the floor; a 20 s budget allows
        // at most 40 reschedules, and a 1 s budget allows 2.
        if (timeout <= 0 || System.currentTimeMillis() >= time) {
            go5();
        } else {
            timeout -= TIMEOUT_INTERVAL;
            ThreadEx.runOnExecutor(getExecutor(), this::go4, TIMEOUT_INTERVAL);
        }
    }

    protected void go5() {
        Log.d(TAG, "go5");
        Log.d(getClass().getName(), String.format(Locale.ENGLISH, "Initialized time in %d ms", SystemClock.elapsedRealtime() - started));
        // A floor of 0 means no time was established, so the reference stays unset.
        if (time > 0) {
            NTPDate.setReferenceTime();
        }

        onReadyPending();
    }
}
