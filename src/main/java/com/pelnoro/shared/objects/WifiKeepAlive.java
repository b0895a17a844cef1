/*
 * Briefly takes and releases a full-mode Wi-Fi lock once per minute, in a loop that repeats for as
 * long as the process runs, starting from onStartup.
 */
package com.pelnoro.shared.objects;

import android.net.wifi.WifiManager;

import com.pelnoro.media_unit.utils.WifiLockUtils;

/**
 * Keeps WiFi (antenna) ALIVE!
 */
public class WifiKeepAlive {

    private static final int INTERVAL = 1 * 60 * 1000; // 1 minute

    private static WifiKeepAlive instance;

    public static WifiKeepAlive getInstance() {
        if (instance == null) {
            instance = new WifiKeepAlive();
        }
        return instance;
    }

    public static void onStartup() {
        getInstance().start();
    }

    public void start() {
        keepAliveLoop();
    }

    /**
     * Each pass runs once and then hands itself to ThreadEx with INTERVAL, so every start call
     * begins its own separate chain of passes.
     */
    private void keepAliveLoop() {
        keepAliveOnce();

        ThreadEx.runOnBackgroundThread(this::keepAliveLoop, INTERVAL);
    }

    private void keepAliveOnce() {
        try {
            // The lock is released right after it is acquired. A failure is only printed, and the
            // loop goes on because rescheduling follows regardless.
            WifiLockUtils.acquire(WifiManager.WIFI_MODE_FULL, "pelnoro:job:" + getClass().getName()).release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
