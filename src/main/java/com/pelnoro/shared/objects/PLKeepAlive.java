/*
 * Keeps the device waking on a schedule. onStartup, skipped when isSupported is false, calls
 * onTick. onTick takes a one-minute wake lock and, on Lollipop and later, sets an alarm-clock
 * alarm one hour ahead that fires the KEEP_ALIVE broadcast.
 */
package com.pelnoro.shared.objects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.AlarmManagerUtils;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.WakeLockUtils;

public class PLKeepAlive {
    private static final int REQUEST_KEEPALIVE = 1002;

    private static PendingIntent getPendingIntent() {
        // Android 12 and later require an explicit mutability flag. The fixed request code with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm replaces the last.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.KEEP_ALIVE);
        return PendingIntent.getBroadcast(ContextEx.getInstance(), REQUEST_KEEPALIVE, intent, flags);
    }

    public static boolean isSupported() {
        return !UnitTypeConstants.isSony();
    }

    public static void onStartup() {
        if (!isSupported()) return;

        onTick();
    }

    public static void onTick() {
        // The wake lock times out after 60 * 1000 = 60000 ms, one minute.
        WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pelnoro:keepalive", 60 * 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PendingIntent pendingIntent = getPendingIntent();
            AlarmManager alarmManager = AlarmManagerUtils.getInstance();
            // 1000 * 3600 = 3600000 ms, one hour, measured in wall-clock time.
            long triggerAtMillis = System.currentTimeMillis() + 1000 * 3600;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without exact-alarm permission on Android 12 and later, no alarm is set and the
                // cycle ends here.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), pendingIntent);
                }
            } else {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent), pendingIntent);
            }
        }
    }
}
