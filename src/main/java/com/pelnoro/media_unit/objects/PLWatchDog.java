/*
 * Keeps pushing back an elapsed-realtime wakeup alarm that broadcasts the WATCHDOG_REBOOT intent.
 * When the unit supports it, start schedules onTick on a one-minute fixed delay and runs it once
 * immediately. Each tick replaces the alarm with one set five minutes ahead, or later if pause
 * asked for it. While ticks keep arriving the alarm keeps moving forward, so it fires only when
 * re-arming stops for longer than that window. onTick does its work on the UI thread, so a stalled
 * UI thread also stops the re-arming.
 */
package com.pelnoro.media_unit.objects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

public class PLWatchDog {
    private static final String TAG = PLWatchDog.class.getSimpleName();
    /**
     * A fixed request code means every tick resolves to the same PendingIntent, so its alarm
     * replaces the previous one instead of adding another.
     */
    private final int REQUEST_WATCHDOG_REBOOT = 1001;
    private static PLWatchDog instance;
    /**
     * Lead time in milliseconds (five minutes) between a tick and the alarm it sets.
     */
    private final int interval = 300000;
    /**
     * Elapsed-realtime deadline before which no alarm is set. It is 0 until pause is called.
     */
    private long pausedTo;
    public boolean isRunning;

    public static PLWatchDog getInstance() {
        if(instance == null) {
            instance = new PLWatchDog();
        }
        return instance;
    }

    public static void onStartup() {
        getInstance().start();
    }

    protected void start() {
        if(!isSupported()) {
            return;
        }
        // isRunning keeps repeated start calls from scheduling a second ticker. isSupported is
        // checked only here, so option changes after start do not stop a running watchdog.
        if(!isRunning) {
            ThreadEx.scheduleWithFixedDelay(this::onTick, 1, TimeUnit.MINUTES, "Watchdog");
            isRunning = true;
            onTick();
        }
    }

    private PendingIntent getPendingIntent() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // an explicit mutability flag is required from Android 12 onwards
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.WATCHDOG_REBOOT);
        return PendingIntent.getBroadcast(ContextEx.getInstance(), REQUEST_WATCHDOG_REBOOT, intent, flags);
    }

    private void onTick() {
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Example: at elapsed 1,000,000 ms with no pause the alarm goes to 1,300,000.
                // After pause(600000) at that same moment, pausedTo is 1,600,000 and takes
                // precedence.
                long nextTime = Math.max(pausedTo, SystemClock.elapsedRealtime() + interval);
                Log.d(TAG, "Setting watch dog at " + nextTime + " in " + (nextTime - SystemClock.elapsedRealtime()) + " ms");
                PendingIntent pendingIntent = getPendingIntent();
                AlarmManager alarmManager = AlarmManagerUtils.getInstance();
                if (alarmManager != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android 12 onwards, without the exact-alarm permission no new
                            // alarm is set, and any previously set alarm stays as it was.
                            if (alarmManager.canScheduleExactAlarms()) {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pendingIntent);
                            }
                        } else {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pendingIntent);
                        }
                    } else {
                        // Before Android 6 the plain set call is used.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pendingIntent);
                    }
                }
            }
        });
    }

    /**
     * pausedTo only ever moves later, so a pause shorter than one already pending has no effect.
     * The immediate onTick moves the alarm to the new deadline without waiting for the next
     * minute.
     */
    public void pause(int pauseDuration) {
        pausedTo = Math.max(pausedTo, SystemClock.elapsedRealtime() + pauseDuration);
        onTick();
    }

    /**
     * Sony units, store builds and Iadea units are excluded first. Experimental options can then
     * disable the watchdog with watchdog false or nowatchdog true. If reading the options throws,
     * the watchdog stays enabled.
     */
    private static boolean isSupported() {
        if(UnitTypeConstants.isSony()) {
            return false;
        }

        if(PackageManagerEx.isStoreVersion() || UnitTypeConstants.isIadea()) {
            return false;
        }
        try {
            ExperimentalOptions options = PLResponse.getExperimentalOptions(PLResponse.getInstance());
            if (options.has("watchdog")) {
                if (!options.getBool("watchdog")) {
                    return false;
                }
            }
            if (options.has("nowatchdog")) {
                if (options.getBool("nowatchdog")) {
                    return false;
                }
            }
        } catch(Exception error) {
            // keep the watchdog enabled when the options can't be read
        }
        return true;
    }
}
