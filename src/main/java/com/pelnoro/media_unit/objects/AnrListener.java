/*
 * Watchdog that flags when the UI thread stalls. One background thread repeatedly posts a task
 * that sets a flag on the UI thread, then sleeps for timeout milliseconds. If the flag is still
 * unset, it notifies OnAnrListeners on that background thread. start and stop are idempotent, and
 * after stop the thread finishes at the end of its current sleep.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.interfaces.OnAnrListeners;
import com.pelnoro.shared.objects.ThreadEx;

public class AnrListener {

    private static final String TAG =
            AnrListener.class.getSimpleName();

    private static AnrListener instance;
    private AnrThread thread;
    /**
     * Read on each cycle, so a change applies from the next sleep; 20000 ms by default.
     */
    public int timeout = 20000;
    public OnAnrListeners OnAnrListeners = new OnAnrListeners();

    public static AnrListener getInstance() {
        if (AnrListener.instance == null) {
            AnrListener.instance = new AnrListener();
        }

        return instance;
    }

    public void stop() {
        if (thread != null) {
            thread.terminate();
            thread = null;
        }
    }

    public void start() {
        if (thread == null) {
            thread = new AnrThread();
            thread.start();
        }
    }

    private class AnrThread extends Thread {

        private volatile boolean responded = false;
        private volatile boolean terminated = false;

        @Override
        public void run() {
            while (true) {
                // Reset before each post so that a flag left from the previous cycle is not
                // counted.
                responded = false;

                // The UI thread marks itself as responsive; if it doesn't within the timeout, it's an ANR
                ThreadEx.runOnUIThread(() -> responded = true);

                SystemClock.sleep(timeout);

                // Checked after the sleep, so no stall is reported once stop has been called.
                if (terminated) {
                    break;
                }

                if (!responded) {
                    Log.d(TAG, "Anr detected");
                    OnAnrListeners.onAnr(AnrListener.this);
                }
            }
        }

        private void terminate() {
            this.terminated = true;
        }

    }

}
