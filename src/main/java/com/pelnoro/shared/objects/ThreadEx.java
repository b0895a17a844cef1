/*
 * Runs work on shared single-thread executors, on a UI `Handler`, or after a delay, and keeps
 * track of delayed and repeating jobs so they can be cancelled. Delayed one-shot work is wrapped
 * in a stub that sits in `delayedStubs` until `waitExecutor` fires it. The stub only runs if it is
 * still in that set, which lets `removeCallbacks` cancel it. Repeating work is wrapped in
 * `ScheduledRunnable`, which registers itself in `pending` and is listed by the debug getters. All
 * delays, one-shot and repeating, share the one `waitExecutor` thread.
 */
package com.pelnoro.shared.objects;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ThreadEx {
    private static final String TAG = "ThreadEx";
    /**
     * Network and background work each go to their own single thread, so tasks in either queue run
     * one at a time in submission order.
     */
    private static final Executor networkExecutor = ExecutorsEx.newSingleThreadExecutor();
    private static final Executor backgroundExecutor = ExecutorsEx.newSingleThreadExecutor();
    /**
     * One thread fires every delayed stub and every fixed-delay job, so a long job here delays the
     * others.
     */
    private static final ScheduledExecutorService waitExecutor = ExecutorsEx.newSingleThreadScheduledExecutor();
    /**
     * Holds stubs whose delay has not yet elapsed; removing a stub from this set before it fires
     * stops it from running.
     */
    private static final Set<Runnable> delayedStubs = new ConcurrentHashSet<>();
    private static Handler handler;

    private static boolean uncaughtExceptionHandlerLoaded;
    private static boolean uncaughtExceptionHandlerDisabled;

    public static Executor getNetworkExecutor() {
        return networkExecutor;
    }

    /**
     * Created lazily on the main looper unless `setHandler` supplied one first.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void setHandler(Handler handler) {
        ThreadEx.handler = handler;
    }

    public static void runOnExecutor(Executor executor, Runnable runnable) {
        if (executor == null || runnable == null) {
            return;
        }
        executor.execute(runnable);
    }


    public static ScheduledRunnable scheduleWithFixedDelay(Runnable runnable, int initialDelay, int delay, TimeUnit unit, String label) {
        return new ScheduledRunnable(runnable, initialDelay, delay, unit, label);
    }

    public static ScheduledRunnable scheduleWithFixedDelay(Runnable runnable, Executor executor, int initialDelay, int delay, TimeUnit unit, String label) {
        // The schedule thread only hands `runnable` to `executor`, so the actual work runs on that
        // executor rather than on `waitExecutor`.
        return new ScheduledRunnable(() -> executor.execute(runnable), initialDelay, delay, unit, label);
    }

    public static ScheduledRunnable scheduleWithFixedDelay(Runnable runnable, int delay, TimeUnit unit, String label) {
        return scheduleWithFixedDelay(runnable, delay, delay, unit, label);
    }

    public static ScheduledRunnable scheduleWithFixedDelay(Runnable runnable, Executor executor, int delay, TimeUnit unit, String label) {
        return scheduleWithFixedDelay(() -> executor.execute(runnable), delay, delay, unit, label);
    }

    /**
     * Returns the stub rather than `runnable`; to cancel before the delay ends, callers must pass
     * this returned stub to `removeCallbacks`.
     */
    public static Runnable runOnBackgroundThread(Runnable runnable, int delay) {
        Runnable stub = () -> runOnBackgroundThread(runnable);
        scheduleStub(stub, delay);
        return stub;
    }

    public static Runnable runOnExecutor(Executor executor, Runnable runnable, int delay) {
        Runnable stub = () -> executor.execute(runnable);
        scheduleStub(stub, delay);
        return stub;
    }

    /**
     * The stub is added to the set before scheduling. When the timer fires, `remove` returning
     * true means nobody cancelled it, so it runs exactly once.
     */
    private static void scheduleStub(Runnable stub, int delay) {
        delayedStubs.add(stub);
        waitExecutor.schedule(() -> {
            if (delayedStubs.remove(stub)) {
                stub.run();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public static void runOnBackgroundThread(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    static public void runOnUIThread(Runnable runnable) {
        getHandler().post(runnable);
    }

    /**
     * A zero delay posts without a delay; any other value goes through `postDelayed`.
     */
    static public void runOnUIThread(Runnable runnable, long delayMillis) {
        if (delayMillis != 0) {
            getHandler().postDelayed(runnable, delayMillis);
        } else {
            getHandler().post(runnable);
        }
    }

    static public void runOnUIThread(Runnable runnable, Date date) {
        // A date already in the past is clamped to zero, so the runnable is posted immediately.
        runOnUIThread(runnable, Math.max(0, date.getTime() - new Date().getTime()));
    }

    static public void runOnUIThread(Runnable runnable, Date date, long millisecondsOffset) {
        // The offset is added after clamping. With a date 5000 ms in the past and an offset of
        // 2000, the delay is max(0, -5000) + 2000 = 2000 ms.
        runOnUIThread(runnable, Math.max(0, date.getTime() - new Date().getTime()) + millisecondsOffset);
    }

    /**
     * Clears the runnable from the UI handler and from the delayed-stub set. The two steps are in
     * separate try blocks, so a failure in the first does not skip the second.
     */
    public static void removeCallbacks(Runnable runnable) {
        try {
            getHandler().removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            delayedStubs.remove(runnable);
            ((ThreadPoolExecutor) waitExecutor).remove(runnable);
        } catch (Exception e) {
    
        }
    }

    public static void disableDefaultUncaughtExceptionHandler() {
    }

    public static void enableDefaultUncaughtExceptionHandler() {
        uncaughtExceptionHandlerDisabled = false;
    }

    /**
     * Uses `elapsedRealtime`, so the measured milliseconds are not affected by wall-clock changes.
     */
    public static long measure(Runnable r) {
        long startTime = SystemClock.elapsedRealtime();
        r.run();
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * A repeating job on `waitExecutor`. The object is in `pending` from construction until
     * `cancel`, and `label` identifies it in logs and debug output.
     */
    public static class ScheduledRunnable {
        public static Set<ScheduledRunnable> pending = new ConcurrentHashSet<>();
        private ScheduledFuture<?> future;
        private String label;
        private boolean purged;

        /**
         * Returns null when nothing is pending; otherwise it gives the count and labels, for
         * example "2 (poll,sync)".
         */
        public static String getDebug() {
            if (CollectionsEx.isEmpty(pending)) {
                return null;
            }

            return String.format(Locale.ENGLISH, "%d (%s)", CollectionsEx.count(pending), StringUtils.join(ListsEx.transform(pending, runnable -> runnable.label), ","));
        }

        public static List<String> getDebugs() {
            try {
                // Copies `pending` first so the labels are taken from one snapshot while other
                // threads add or cancel jobs.
                List<ScheduledRunnable> list = new ArrayList<>(pending);
                if (CollectionsEx.isEmpty(list)) {
                    return null;
                }
                return ListsEx.transform(list, runnable -> runnable.label);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        ScheduledRunnable(Runnable runnable, int initialDelay, int delay, TimeUnit timeUnit, String label) {
            try {
                future = waitExecutor.scheduleWithFixedDelay(() -> {
                    // `purged` is checked on every run, so a run that was already queued when
                    // `cancel` was called returns without doing work.
                    if (purged) {
                        return;
                    }

                    Log.d("Thread", "Execute " + label);
                    runnable.run();
                }, initialDelay, delay, timeUnit);
                this.label = label;
                pending.add(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets `purged` before cancelling the future, so a run that slips through still sees the
         * flag. Removing from `pending` happens even if cancelling throws.
         */
        public void cancel() {
            purged = true;

            try {
                future.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pending.remove(this);
        }
    }

}
