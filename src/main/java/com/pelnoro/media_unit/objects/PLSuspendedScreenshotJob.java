package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

/**
 * Sends one queued screenshot after delay ms, then one every interval ms, until its own count
 * reaches 0.
 */
public class PLSuspendedScreenshotJob extends Job<PLSuspendedScreenshotJob> {
    protected int count;
    protected int interval;
    protected int delay;

    public PLSuspendedScreenshotJob(int count, int delay, int interval) {
        this.count = count;
        this.delay = delay;
        this.interval = interval;
    }

    /**
     * Does not reset count. A job cancelled early stops with calls still remaining.
     */
    public void cancel() {
        ThreadEx.removeCallbacks(delayRunnable);
        ThreadEx.removeCallbacks(intervalRunnable);
    }

    protected Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            send();
            if (count > 0) {
                ThreadEx.runOnUIThread(intervalRunnable, interval);
            }
        }
    };

    protected void send() {
        // This count is separate from the queue's count, so a tick can call the queue when the
        // queue itself has nothing left.
        if (count > 0) {
            count--;
            PLSuspendedScreenshotQueue.send();
        }

        if (count <= 0) {
            cancel();
        }
    }

    protected Runnable intervalRunnable = new Runnable() {
        @Override
        public void run() {
            send();
            if (count > 0) {
                ThreadEx.runOnUIThread(intervalRunnable, interval);
            }
        }
    };


    @Override
    protected void go1() {
        ThreadEx.runOnUIThread(delayRunnable, delay);
    }
}
