/*
 * Gives static access to the system WifiManager and reads the Wi-Fi state and the static IP
 * settings of the current access point through it. The manager is fetched once from the
 * application context and cached. The static IP lookup goes from the current access point to its
 * stored configuration and then through WifiConfigurationEx.
 */
package com.pelnoro.network_manager.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.wifi.WifiManagerWrapper;
import com.pelnoro.shared.objects.ContextEx;

public class WifiManagerEx {

    private static WifiManager instance;

    /**
     * Created on the first call from the application context, then reused for every later call.
     */
    public static WifiManager getInstance() {
        if (instance == null) {
            instance = (WifiManager) ContextEx.getInstance()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        return instance;
    }

    @Nullable
    public static StaticIp getStaticIpProperties() {
        // A null access point or a null stored configuration gives null.
        final AccessPoint accessPoint = WifiManagerWrapper.getCurrentAccesspoint();
        if (accessPoint != null) {
            final WifiConfiguration configuration = accessPoint.getConfig();
            if (configuration != null) {
                final WifiConfigurationEx configurationEx = WifiConfigurationEx.wrapInstance(configuration);
                return configurationEx.getStaticIpProperties();
            }
        }
        return null;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Enabling counts as enabled, so isDisabled is true for the disabling, disabled and unknown
     * states.
     */
    public static boolean isEnabled() {
        final int state = getInstance().getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED;
    }

    public static boolean isUp() {
        // Unlike isEnabled, only the fully enabled state counts.
        return getInstance().getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }
}
