/*
 * Tracks outstanding wake locks in a static set so other code can defer work until none are held.
 * acquire adds a lock and, for a non-zero time, schedules its release on the UI thread. release
 * removes the lock and notifies listeners once the set becomes empty. waitFor runs a task at once,
 * or after that notification.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.HashSet;

public class PLWakeLocks {
    private static final HashSet<PLWakeLock> queue = new HashSet<>();
    public static final OnChangedListeners<PLWakeLocks> onChangedListenersOnUI = new OnChangedListeners<>(true);

    public static boolean isActive() {
        return !queue.isEmpty();
    }

    static PLWakeLock acquire(String reason, long timeMillis, ResponseCallback<?> parent) {
        final PLWakeLock ret = new PLWakeLock(reason, timeMillis, parent);
        queue.add(ret);
        // A timeMillis of 0 schedules no automatic release, so the lock stays until release is
        // called for it.
        if(timeMillis != 0) {
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    release(ret);
                }
            }, timeMillis);
        }
        return ret;
    }

    static void release(PLWakeLock wakeLock) {
        if(queue.contains(wakeLock)) {
            queue.remove(wakeLock);
            if(ListsEx.isEmpty(queue)) {
                onChangedListenersOnUI.onChanged(null);
            }
        }
    }

    public static void waitFor(final Runnable runnable) {
        if (isActive()) {
            // The one-shot listener calls waitFor again instead of running the task directly,
            // because another lock may have been acquired before the notification arrives.
            onChangedListenersOnUI.addOnce(locks -> waitFor(runnable));
        } else {
            runnable.run();
        }
    }

    /**
     * PLWakeLock does not override equals or hashCode, so each acquire adds a distinct set entry
     * even when the reason is the same.
     */
    public static class PLWakeLock {
        String reason;

        long timeout;

        public ResponseCallback<?> parent;

        public PLWakeLock(String reason, long timeout, ResponseCallback<?> parent) {
            this.reason = reason;
            this.timeout = timeout;
            this.parent = parent;
        }
    }

    public static HashSet<PLWakeLock> getQueue() {
        return queue;
    }
}
