/*
 * Starts an update check. If the updater package is installed, it broadcasts UPDATE_CHECK.
 * Otherwise it schedules the legacy sync service through AlarmManager, 5000 ms after now on the
 * elapsed-realtime clock.
 */
package com.pelnoro.media_unit.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.shared.objects.ContextEx;

public class PLUpdateAPI extends PLSystemAPI {
    public static void runBackground() {
        if (PackageManagerEx.contains("com.pelnoro.updater")) {
            sendIntent(PLSystemIntentConstants.UPDATE_CHECK);
        } else {
            Context context = ContextEx.getInstance();

            // Android 12 and later require an explicit mutability flag, hence FLAG_MUTABLE. The
            // fixed request code 1002 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
            // repeated call replaces the pending alarm.
            PendingIntent broadcast =
                    PendingIntent.getService(context, 1002, PLSystemAPI.getIntent(PLSystemIntentConstants.LEGACY_SYNC_SERVICE),
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // setExactAndAllowWhileIdle lets the alarm fire even while the device is in Doze.
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 5000,
                        broadcast);
            } else {
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 5000,
                        broadcast);
            }
        }
    }
}
