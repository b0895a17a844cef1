/*
 * Forwards every broadcast it receives, whatever its action, to PLKeepAlive.onTick.
 */
package com.pelnoro.media_unit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnoro.shared.objects.PLKeepAlive;

public class KeepAliveReceiver extends BroadcastReceiver {

    private static final String TAG = KeepAliveReceiver.class.getSimpleName();

    public KeepAliveReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Keep alive command received");
        // Called synchronously inside onReceive, on the thread that delivered the broadcast.
        PLKeepAlive.onTick();
    }
}
