/*
 * Callback that receives the scanner and its merged access-point list.
 */
package com.pelnoro.network_manager.objects;

import java.util.List;

public interface OnWifiScannerListener {
    void onAccessPointsChanged(WifiScanner sender, List<AccessPoint> items);
}
