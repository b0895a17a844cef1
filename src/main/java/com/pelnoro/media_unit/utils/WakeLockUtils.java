/*
 * Creates and frees wake locks. Every lock is non-reference-counted and tagged with an increasing
 * number. On Sony and Iadea units every method does nothing: acquire returns null and release
 * returns at once. Releases run on a lazily created single-thread executor, and a timed acquire
 * also schedules its own release there.
 */
package com.pelnoro.media_unit.utils;

import android.os.PowerManager;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.PowerManagerEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

public class WakeLockUtils {
    private static Executor executor = null;
    private static Set<PowerManager.WakeLock> wakeLocks = null;
    private static int counter = 0;

    private static boolean isSupported() {
        if (UnitTypeConstants.isSony())
            return false;
        if (UnitTypeConstants.isIadea())
            return false;
        return true;
    }

    /**
     * Created on first use, so units that never touch wake locks start no thread.
     */
    private static Executor getExecutor() {
        if (WakeLockUtils.executor == null)
            WakeLockUtils.executor = ExecutorsEx.newSingleThreadExecutor();
        return WakeLockUtils.executor;
    }

    public static void release(PowerManager.WakeLock wakeLock) {
        if(!isSupported()) return;

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The isHeld check lets a lock be released twice, by the timed task and by the
                    // caller, and any exception is swallowed.
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    if (WakeLockUtils.wakeLocks != null)
                        WakeLockUtils.wakeLocks.remove(wakeLock);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static String getTag(String tag) {
        // Appends a running count so each lock has its own tag, for example "x:1", then "x:2".
        WakeLockUtils.counter ++;
        return String.format(Locale.ENGLISH, "%s:%d", tag, WakeLockUtils.counter);
    }

    public static PowerManager.WakeLock acquire(int flags, String tag, int timeout) {
        if(!isSupported()) return null;

        PowerManager pm = PowerManagerEx.getInstance();
        if (pm != null) {
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    flags,
                    getTag(tag)
            );
            if (wakeLock != null) {
                // Not reference-counted, so a single release() frees the lock however many times
                // it was acquired.
                wakeLock.setReferenceCounted(false);
                // A positive timeout uses the system's timed acquire and also queues an explicit
                // release after the same delay. Zero or less holds the lock until release() is
                // called.
                if (timeout > 0) {
                    ThreadEx.runOnExecutor(getExecutor(), new Runnable() {
                        @Override
                        public void run() {
                            WakeLockUtils.release(wakeLock);
                        }
                    }, timeout);
                    wakeLock.acquire(timeout);
                } else
                    wakeLock.acquire();
                return wakeLock;
            }
        }
        return null;
    }

    /**
     * Same as the timed overload with a timeout of zero: the lock is held until it is released.
     */
    public static PowerManager.WakeLock acquire(int flags, String tag) {

        if(!isSupported()) return null;

        PowerManager pm = PowerManagerEx.getInstance();
        if (pm != null) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    flags,
                    getTag(tag)
            );
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
                return wakeLock;
            }
        }
        return null;
    }
}
