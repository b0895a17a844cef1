/*
 * Tracks one asynchronous unit of work from start to completion. go claims the pending flag once,
 * marks the job busy and hands go1 to an executor. go1 ends by calling onReady, or onReadyPending
 * to hold completion until minimumDuration has passed, and an optional timeout calls onTimeout to
 * abort. Busy transitions acquire or release the optional Wi-Fi and wake locks, add busy time to
 * duration and notify both listener sets, and isFinished lets only the first completion take
 * effect.
 */
package com.pelnoro.shared.objects;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.WakeLockUtils;
import com.pelnoro.media_unit.utils.WifiLockUtils;

import java.util.concurrent.Executor;

public abstract class Job<T> {

    private static final String TAG = Job.class.getSimpleName();
    private static final int WAKELOCK_DEFAULT_TIMEOUT = 60000;

    protected static final Executor networkUploadExecutor = ExecutorsEx.newSingleThreadExecutor();
    protected static final Executor defaultExecutor = ExecutorsEx.newSingleThreadExecutor();
    protected static final Executor networkExecutor = ExecutorsEx.newSingleThreadExecutor();

    private PowerManager.WakeLock wakeLock;

    /**
     * When above 0, go schedules onTimeout after this delay; 0 disables the timeout.
     */
    public int timeout = 0;
    public long duration = 0;
    public String error = null;

    public boolean isBusy = false;
    public boolean isPending = true;
    public boolean isRunning = false;
    public boolean isAborted = false;
    public boolean isSuccess = false;
    public boolean wakeLocks;
    private WifiManager.WifiLock wifiLock;
    public boolean wifiLocks = false;
    public boolean isFinished = false;
    protected Executor executor = null;
    /**
     * Measured from started; onReadyPending waits out whatever part of it has not yet elapsed.
     */
    protected long minimumDuration = 0;
    private Runnable timeoutTimer = null;
    public long started = SystemClock.elapsedRealtime();
    public int wakeLockTimeout = WAKELOCK_DEFAULT_TIMEOUT;
    public final OnBusyListeners<T> OnBusyListeners = new OnBusyListeners(false);
    public final OnBusyListeners<T> OnBusyListenersOnUI = new OnBusyListeners(true);

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setMinimumDuration(int minimumDuration) {
        this.minimumDuration = minimumDuration;
    }

    public void addWaitDuration(int duration) {
        // Never lowers the minimum, only extends it to cover duration more from now; e.g. minimum
        // 1000 with 2000 elapsed, adding 500 gives max(1000, 2500) = 2500.
        this.minimumDuration = Math.max(this.minimumDuration, getDurationSinceStart() + duration);
    }

    protected Executor getExecutor() {
        if (executor != null) return executor;
        return defaultExecutor;
    }

    public void abort() {
        isAborted = true;
    }

    public void execute() {
        go();
    }

    public void goPending() {
        ThreadEx.runOnUIThread(this::go);
    }

    protected void onTimeout() {
        // too late
        if (isFinished) return;

        isAborted = true;
        onReady();
    }

    public void go() {
        if (timeout > 0) ThreadEx.runOnUIThread(timeoutTimer = this::onTimeout, timeout);

        // Only the first caller flips isPending; any later go returns here, so go1 runs at most
        // once per job.
        synchronized (this) {
            if (!isPending) return;
            isPending = false;
        }

        started = SystemClock.elapsedRealtime();
        setIsBusy(true);
        // The job stays busy, holding any locks, until onReady runs, whether called from go1
        // directly, through onReadyPending or through onTimeout.
        getExecutor().execute(this::go1);
    }

    protected abstract void go1();

    protected void setIsBusy(boolean busy) {
        if (this.isBusy == busy) return;

        this.isBusy = busy;
        if (busy) started = SystemClock.elapsedRealtime();
        else duration += SystemClock.elapsedRealtime() - started;

        if (isBusy) {
            // WiFi Lock
            try {
                // A failed acquire is printed and ignored, so the job still runs without that
                // lock.
                if (wifiLocks) wifiLock = WifiLockUtils.acquire(WifiManager.WIFI_MODE_FULL, "pelnoro:job:" + getClass().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Wake Lock
            try {
                if (wakeLocks) wakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK, "pelnoro:job" + getClass().getName(), wakeLockTimeout);
            } catch (Exception e) {
                e.printStackTrace();
            }

            OnBusyListeners.onBusy(this);
            OnBusyListenersOnUI.onBusy(this);
        } else {
            OnBusyListeners.onReady(this);
            OnBusyListenersOnUI.onReady(this);

            WifiLockUtils.release(wifiLock);
            wifiLock = null;
            WakeLockUtils.release(wakeLock);
            wakeLock = null;
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getDurationSinceStart() {
        return Math.max(0, SystemClock.elapsedRealtime() - started);
    }

    protected void onReady() {
        // too late
        if (isFinished) return;

        // An aborted job is reported as failed even if go1 had set isSuccess.
        if (isAborted) isSuccess = false;

        if (timeoutTimer != null) {
            ThreadEx.removeCallbacks(timeoutTimer);
            timeoutTimer = null;
        }

        isFinished = true;

        setIsBusy(false);
    }

    protected void onReadyPending() {
        // The delay is the unelapsed part of minimumDuration, clamped to 0..minimumDuration: a
        // minimum of 3000 with 1200 elapsed gives 1800, and with 4000 elapsed gives 0.
        final long delay = Math.max(0, Math.min(minimumDuration, Math.max(0, minimumDuration - getDurationSinceStart())));
        Log.d(TAG, "delay = " + delay);
        ThreadEx.runOnUIThread(this::onReady, delay);
    }
}
