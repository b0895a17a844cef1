/*
 * Asks SonySystemApi, on a background thread, to open this app's own package whenever the
 * broadcast arrives.
 */
package com.pelnoro.media_unit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.shared.objects.ThreadEx;

public class WatchdogSonyReceiver extends BroadcastReceiver {

    private static final String TAG = WatchdogSonyReceiver.class.getSimpleName();

    public WatchdogSonyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // goAsync keeps the broadcast pending beyond onReceive; result.finish below runs even when
        // openApp throws, since the exception is caught first.
        final PendingResult result = goAsync();

        ThreadEx.runOnBackgroundThread(() -> {

            Log.d(TAG, "Restarting app");

            try {
                SonySystemApi.openApp(context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            result.setResultCode(0);
            result.finish();
        });
    }
}
