/*
 * Requests a device reboot through PLSystemAPI for any broadcast it receives, regardless of
 * action.
 */
package com.pelnoro.media_unit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnoro.media_unit.utils.PLSystemAPI;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PLSystemAPI.reboot("Reboot receiver");
    }
}
