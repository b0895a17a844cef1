/*
 * Runs only on Sony units: onStartup starts a loop on the UI thread that repeats every 60 seconds.
 * Each round re-arms a repeating wake-up alarm for WatchdogSonyReceiver 180 seconds ahead,
 * repeating every 60 seconds. The same PendingIntent is used each time, so each round replaces the
 * pending alarm and pushes it forward. The alarm only fires once the loop stops, either because
 * the UI thread stalls or because the app was found outside the foreground three times in a row.
 */
package com.pelnoro.shared.objects;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLIntentActionConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.receivers.WatchdogSonyReceiver;

import java.util.List;

public class PLTimerWatchDog {

    private static final String TAG = PLTimerWatchDog.class.getSimpleName();

    /**
     * Delay between loop rounds; it must stay below TIMER_AHEAD or the alarm fires while the loop
     * is still running.
     */
    private static final int TIMER_REFRESH = 60 * 1000;
    private static final int TIMER_AHEAD = 180 * 1000;
    private static final int TIMER_REPEAT = 60 * 1000;
    /**
     * Set once and never cleared, so the loop starts at most once per process even after it stops.
     */
    private static boolean isStarted;

    /**
     * Consecutive rounds in which the app was not in the foreground; any foreground round resets
     * it to 0.
     */
    private static int missedCounters;

    private static boolean isSupported() {
        if (UnitTypeConstants.isSony()) {
            return true;
        }

        return false;
    }

    private static void setUpTimer() {
        try {
            Log.d(TAG, "Setting up watchdog timer for sony");
            if (!isAppInForeground(ContextEx.getInstance())) {
                // Counts 1 and 2 still re-arm the alarm; at 3 the method returns before
                // rescheduling itself, which ends the loop.
                missedCounters++;
                if (missedCounters > 2) {
                    // the app has been closed or stopped for a while.
                    return;
                }
            } else {
                missedCounters = 0;
            }

            Log.d(TAG, "Setting up watchdog timer for sony.. really");
            Context context = ContextEx.getInstance();
            Intent intent = new Intent(context, WatchdogSonyReceiver.class);
            intent.setAction(PLIntentActionConstants.WATCHDOG_SONY);

            // Request code 0 and the same intent action identify one PendingIntent, so
            // FLAG_UPDATE_CURRENT reuses it and AlarmManager cancels the previous alarm for it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Counted from elapsedRealtime, which includes deep sleep, to match
                // ELAPSED_REALTIME_WAKEUP.
                long trigger = SystemClock.elapsedRealtime() + TIMER_AHEAD;
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, TIMER_REPEAT, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached even when the try block threw, so a failed round still schedules the next one.
        ThreadEx.runOnUIThread(PLTimerWatchDog::setUpTimer, TIMER_REFRESH);
    }

    public static void onStartup() {
        if (!isSupported())
            return;

        if (isStarted)
            return;

        isStarted = true;
        setUpTimer();
    }

    /**
     * True only if a running process named like the package has foreground importance; a null
     * process list counts as not foreground.
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(context.getPackageName())) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
