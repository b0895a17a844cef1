/*
 * Runs a continuous Wi-Fi scan loop and publishes merged access-point lists. start registers this
 * receiver for scan-result broadcasts and requests a scan. Each broadcast cancels the 60 s
 * watchdog, hands processing to a shared single-thread executor, and schedules the next scan 3 s
 * later. If no broadcast arrives, the watchdog rescans. pause only marks the next result to end
 * the loop, and start during a pause cancels the pause instead.
 */
package com.pelnoro.network_manager.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class WifiScanner extends BroadcastReceiver {
    private static final String TAG = WifiScanner.class.getName();
    private static final int WIFI_SCAN_INTERVAL = 3000;
    private static final int WIFI_SCAN_TIMEOUT = 60000;

    /**
     * Set true by start, false by stop; requestScan and onReceive do nothing while false.
     */
    public boolean isRunning = false;
    /**
     * Set by pause. The next result broadcast calls stop, and start clears the flag without
     * re-registering the receiver.
     */
    public boolean isPausing = false;
    /**
     * Last merged list, written on the executor thread.
     */
    public List<AccessPoint> results;

    public OnWifiScannerListeners OnWifiScannerListeners = new OnWifiScannerListeners<>();
    public OnWifiScannerListeners OnWifiScannerListenersOnUI = new OnWifiScannerListeners<>(true);

    private WifiManager getWifiManager() {
        return (WifiManager) ContextEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * One instance is kept so removeCallbacks can cancel the pending watchdog.
     */
    private Runnable onTimeout = this::onTimeout;

    private void onTimeout() {
        Log.d(TAG, "onTimeout");
        requestScan();
    }

    /**
     * Each call replaces the watchdog, so a lost broadcast delays the loop by WIFI_SCAN_TIMEOUT
     * rather than ending it.
     */
    public void requestScan() {
        if (!isRunning) {
            return;
        }

        ThreadEx.removeCallbacks(onTimeout);
        ThreadEx.runOnUIThread(onTimeout, WIFI_SCAN_TIMEOUT);

        getWifiManager().startScan();
    }

    public void start() {
        // Nothing starts on these two unit types, and isRunning stays false.
        if (UnitTypeConstants.isSony()) {
            return;
        }
        if (UnitTypeConstants.isIIYama(UnitTypeConstants.getUnitTypeFromSystem())) {
            return;
        }

        if (isPausing) {
            isPausing = false;
            return;
        }
        if (isRunning) {
            return;
        }

        Log.d(TAG, "start");
        isRunning = true;

        IntentFilter i = new IntentFilter();
        i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        ContextEx.getInstance().registerReceiver(this, i);

        // Wi-Fi is switched on before the first scan request.
        getWifiManager().setWifiEnabled(true);

        requestScan();
    }

    public void stop() {
        if (!isRunning) {
            return;
        }

        Log.d(TAG, "stop");
        isRunning = false;
        isPausing = false;

        ContextEx.unregisterReceiver(this);

        // A next scan already queued by onReceive still fires, but requestScan returns because
        // isRunning is now false.
        ThreadEx.removeCallbacks(onTimeout);
    }

    public void pause() {
        if (!isRunning) {
            return;
        }
        if (isPausing) {
            return;
        }

        isPausing = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (!isRunning) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                ThreadEx.removeCallbacks(onTimeout);
                // Results are read and merged on the executor, not on the broadcast thread.
                getExecutor().execute(() -> onScanResultsAvailable());

                if (isPausing) {
                    // This broadcast's results are still processed, but if the executor reaches
                    // its isRunning check after this stop, no listener is called.
                    stop();
                }
                else {
                    ThreadEx.runOnBackgroundThread(this::requestScan, WIFI_SCAN_INTERVAL);
                }
                break;
        }
    }

    public static Executor executor;

    /**
     * Created lazily and shared by all instances, so successive results are processed one at a
     * time, in order.
     */
    private static Executor getExecutor() {
        if (executor == null) {
            executor = ExecutorsEx.newSingleThreadExecutor();
        }
        return executor;
    }

    private void onScanResultsAvailable() {
        Log.d(TAG, "onScanResultsAvailable");
        // With both listener sets empty, nothing is read and results keeps its old value.
        if (OnWifiScannerListenersOnUI.isEmpty() && OnWifiScannerListeners.isEmpty()) {
            return;
        }

        Log.d(TAG, "onScanResultsAvailable.1");
        WifiManager wifiManager = getWifiManager();
        List<ScanResult> tmpResults = null;
        try {
            // Without fine location permission, tmpResults stays null and an empty list is
            // published. Any exception is swallowed, leaving whatever tmpResults already holds.
            if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                tmpResults = wifiManager.getScanResults();
                // Sorts weakest first on a 0 to 99 level scale. The first entry of each SSID
                // creates the access point, and stronger entries reach update afterwards.
                Collections.sort(tmpResults, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult a, ScanResult b) {
                        return WifiManager.calculateSignalLevel(a.level, 100) - WifiManager.calculateSignalLevel(b.level, 100);
                    }
                });
            }
        }
        catch (Exception ex) {
        }

        // Merge results with the same SSID into one access point
        Map<String, AccessPoint> items = new HashMap<>();
        if (!CollectionsEx.isEmpty(tmpResults)) {
            for (ScanResult tmp : tmpResults) {
                AccessPoint item = items.get(tmp.SSID);
                if (item != null) {
                    item.update(tmp);
                }
                else {
                    items.put(tmp.SSID, AccessPoint.fromScanResult(tmp));
                }
            }
        }
        // Values come in HashMap order.
        List<AccessPoint> results = ListsEx.of(items.values());

        Log.d(TAG, "onScanResultsAvailable.2");
        this.results = ListsEx.clone(results);

        // Rechecked because stop or pause may have run while this method was on the executor.
        if (!isPausing && isRunning) {
            OnWifiScannerListeners.onAccessPointsChanged(this, results);
            OnWifiScannerListenersOnUI.onAccessPointsChanged(this, results);
        }
    }
}
