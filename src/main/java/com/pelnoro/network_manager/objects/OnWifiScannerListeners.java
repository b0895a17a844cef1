/*
 * Fans one scan callback out to a set of registered listeners. The class is itself a listener, so
 * sets can be nested. When built with useMainLooper true, a call from another thread is reposted
 * to the UI thread and delivered only there.
 */
package com.pelnoro.network_manager.objects;

import android.os.Looper;

import com.pelnoro.shared.objects.ConcurrentHashSet;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.List;

public class OnWifiScannerListeners<T> implements OnWifiScannerListener {
    private boolean useMainLooper = false;
    /**
     * Adding the same listener twice keeps one entry; add and remove ignore null.
     */
    private ConcurrentHashSet<OnWifiScannerListener> items = new ConcurrentHashSet<>();

    public OnWifiScannerListeners() {
    }

    public OnWifiScannerListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;
    }

    public void clear() {
        items.clear();
    }

    public void remove(OnWifiScannerListeners item) {
        if (item != null) {
            items.remove(item);
        }
    }

    public void remove(OnWifiScannerListener item) {
        if (item != null) {
            items.remove(item);
        }
    }

    public void add(OnWifiScannerListener item) {
        if (item != null) {
            items.add(item);
        }
    }

    @Override
    public void onAccessPointsChanged(WifiScanner sender, List<AccessPoint> items) {
        if (useMainLooper) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // Reposted with zero delay and the call returns at once, so off-thread callers get
                // asynchronous delivery.
                ThreadEx.runOnUIThread(() -> onAccessPointsChanged(sender, items), 0);
                return;
            }
        }

        // Iterates a snapshot so that a listener adding or removing listeners during its callback
        // does not change this loop.
        List<Object> cloneItems = ListsEx.of(this.items.toArray());
        for (Object item : cloneItems) {
            ((OnWifiScannerListener) item).onAccessPointsChanged(sender, items);
        }
    }

    public boolean isEmpty() {
        return ListsEx.isEmpty(items);
    }
}
