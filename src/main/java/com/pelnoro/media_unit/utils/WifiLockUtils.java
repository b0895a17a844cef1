/*
 * Acquires and releases Wi-Fi locks; locks are non-reference-counted so a single release frees
 * them.
 */
package com.pelnoro.media_unit.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelnoro.shared.objects.ContextEx;

public class WifiLockUtils {
    public static void release(WifiManager.WifiLock wifiLock) {
        try {
            // Null or unheld locks are skipped, and release errors are swallowed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        } catch (Exception ignored) {}
    }

    public static WifiManager.WifiLock acquire(int lockType, String lockTag) {
        Context context = ContextEx.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(lockType, lockTag);
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
        return wifiLock;
    }
}
