/*
 * Schedules a recurring event for subclasses, which supply the interval, a minimum uptime and the
 * event itself. start subscribes to sync-job and time-service change notifications that each
 * trigger reloadTimer; reloadTimer computes the next due date from a baseline time, schedules
 * onTick on the UI thread for that date, and reschedules itself every 60 seconds. The static
 * manual and pending dates are shared by every subclass instance, so add on one service can move
 * the next date seen by all.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPService;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

public abstract class PLIntervalService<T> {
    public static NTPDate manual;
    public static NTPDate pending;
    private boolean enabled = true;
    private final String TAG = getClass().getSimpleName();
    private final OnChangedListener<PLSyncJob> onChangedListener = sender -> PLIntervalService.this.reloadTimer();
    private final OnChangedListener<NTPService> onDateChangedListener = sender -> PLIntervalService.this.reloadTimer();
    public OnChangedListeners<PLIntervalService<T>> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    protected String action = "check";
    protected final Runnable onTick = new Runnable() {
        public void run() {
            PLIntervalService.this.onTick();
        }
    };
    private final Runnable reloadTimer = new Runnable() {
        public void run() {
            PLIntervalService.this.reloadTimer();
        }
    };
    /**
     * Baseline from which the interval is counted; set on the first reload and again whenever
     * shouldReset returns true.
     */
    private NTPDate okTime;

    protected abstract int getInterval();

    protected abstract int getMinimumUptime();

    protected abstract void onEvent();

    protected boolean shouldReset() {
        return false;
    }

    public void start() {
        PLSyncJob.OnChangedListenersOnUI.add(this.onChangedListener);
        PLSyncJob.OnDataAvailableListenersOnUI.add(this.onChangedListener);
        NTPService.OnChangedListenersOnUI.add(this.onDateChangedListener);
        reloadTimer();
    }

    protected void onTick() {
        onEvent();
    }

    protected void reloadTimer() {
        if (shouldReset()) {
            Log.d(this.TAG, "Device online, reseting timeout");
            this.okTime = NTPDate.now();
        }
        if (this.okTime == null) {
            Log.d(this.TAG, "Setting timeout");
            this.okTime = NTPDate.now();
        }
        NTPDate next = getNextDate();
        // Both callbacks are removed first so only one tick and one reload stay queued however
        // often this runs.
        ThreadEx.removeCallbacks(this.reloadTimer);
        ThreadEx.removeCallbacks(this.onTick);
        pending = next;
        this.OnChangedListenersOnUI.onChanged(this);
        if (pending != null) {
            // Negative differences clamp to zero, so a date already past fires at once.
            int delayMs = (int) Math.max(0L, DateUtils.diff(NTPDate.now(), pending));
            Log.d(this.TAG, String.format("Performing %s in %s", new Object[]{this.action, DateEx.getDifferenceString((long) delayMs)}));
            ThreadEx.runOnUIThread(this.onTick, (long) delayMs);
        }
        // Queued even when no date is pending, so the schedule is recomputed every 60,000 ms.
        ThreadEx.runOnUIThread(this.reloadTimer, 60000);
    }

    private NTPDate getNextDate() {
        if (this.okTime == null) {
            this.okTime = NTPDate.now();
        }
        NTPDate nextDate = null;
        try {
            int interval = getInterval();
            Log.d(this.TAG, "Interval: " + String.valueOf(interval));
            // Example: interval 300, minimum uptime 600 and offset 0 give a date 600 units after
            // okTime; a zero or negative interval leaves only the manual date.
            if (interval > 0) {
                nextDate = NTPDate.createFromFuture(getOffset() + ((long) Math.max(getMinimumUptime(), interval)), this.okTime);
            }
            // A manual date wins only when there is no interval date or it comes earlier.
            if (manual != null && (nextDate == null || manual.getElapsedTime() < nextDate.getElapsedTime())) {
                nextDate = manual;
            }
        } catch (Exception e) {
        }
        return nextDate;
    }

    protected long getOffset() {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    /**
     * Leaves manual and okTime in place, so a later start counts from the same baseline.
     */
    public void stop() {
        pending = null;
        ThreadEx.removeCallbacks(this.onTick);
        ThreadEx.removeCallbacks(this.reloadTimer);
        PLSyncJob.OnChangedListenersOnUI.remove(this.onChangedListener);
        PLSyncJob.OnDataAvailableListenersOnUI.remove(this.onChangedListener);
        NTPService.OnChangedListenersOnUI.remove(this.onDateChangedListener);
    }

    public boolean isPaused() {
        return !this.enabled;
    }

    public void pause() {
        this.enabled = false;
        reloadTimer();
    }

    public void resume() {
        this.enabled = true;
        reloadTimer();
    }

    public void add(int seconds) {
        Log.d(this.TAG, "Adding interval " + seconds);
        // The new time is now plus seconds, raised to at least the minimum uptime, plus the
        // offset; e.g. now 1000, seconds 60, minimum 600 and offset 0 give 1060.
        NTPDate newTime = NTPDate.createFromElapsedTime(getOffset() + Math.max(getMinimumUptime(), NTPDate.now().getElapsedTime() + ((long) seconds)));
        // Only an earlier date replaces an existing manual one, and the reload is queued at once
        // instead of waiting for the 60-second cycle.
        if (manual == null || newTime.getElapsedTime() < manual.getElapsedTime()) {
            manual = newTime;
            ThreadEx.removeCallbacks(this.reloadTimer);
            ThreadEx.runOnUIThread(this.reloadTimer, 0L);
        }
    }
}
