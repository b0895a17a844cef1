/*
 * Gives access to the application context through ApplicationEx and unregisters receivers without
 * letting errors escape.
 */
package com.pelnoro.shared.objects;

import android.content.BroadcastReceiver;
import android.content.Context;

public class ContextEx {
    public static Context getInstance() {
        return ApplicationEx.getInstance().getApplicationContext();
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            // Exceptions are swallowed, for example Android's IllegalArgumentException when the
            // receiver was never registered.
            getInstance().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
