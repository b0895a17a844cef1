/*
 * Reuses Reloader's unload sequence and replaces only the final step, so once the app has been
 * unloaded it is rebooted through PLSystemAPI with the stored reason instead of reloaded.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.utils.logs.PLLog;

public class Rebooter extends Reloader {
    private static final String TAG = "Rebooter";

    protected Rebooter(String reason) {
        super(reason);
    }

    @Override
    protected void go2() {
        Log.d(TAG, "Restarting app...");
        PLLog.w("Restarting app...");
        PLSystemAPI.reboot(reason);
    }

    public static void go(String reason) {
        new Rebooter(reason).go();
    }
}
