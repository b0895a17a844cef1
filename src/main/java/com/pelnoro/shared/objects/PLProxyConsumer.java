/*
 * Copies the JVM system proxy properties into the shared PLProxy store, clearing the stored
 * entries when no system proxy is present. On two RK3288 box types it also clears them when
 * Ethernet is the current connection and its proxy setting reads false. The entries are then saved
 * with commit between beginUpdates and endUpdates.
 */
package com.pelnoro.shared.objects;

import android.net.ConnectivityManager;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.network_manager.util.NetworkManagerEx;

import java.lang.reflect.Method;

public class PLProxyConsumer {

    private static final String TAG = PLProxyConsumer.class.getName();

    public static void consumeSystemProxy() {
        try {
            PLProxy.Settings systemProxy = PLProxy.getSystemProxy();

            PLProxy plProxy = PLProxy.getInstance();
            // Any exception from here on is printed and skips the remaining steps, including
            // commit and endUpdates.
            plProxy.beginUpdates();

            if (systemProxy != null) // Update to proxy
                plProxy.set(systemProxy, false);

            else // System proxy dissapeared, reset proxy entries
                plProxy.reset();

            // Drop proxy entries on these boxes when ethernet is in use and its proxy setting is disabled
            if ((UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.RK3288_BOX_ANDROID7
                    || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.RK3288_BOX_ANDROID7_RTL8821CS)
                    && Boolean.TRUE.equals(isEthernetInUse()) && Boolean.FALSE.equals(isEthernetProxyEnabled())) {
                // Runs after the system proxy may have been applied above, so on these boxes it
                // wins. Boolean.FALSE.equals treats a failed property read (null) as not disabled.
                plProxy.reset();
            }

            plProxy.commit();
            plProxy.endUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Boolean isEthernetInUse() {
        return NetworkManagerEx.getInstance().getCurrentConnectionType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * Reads the hidden android.os.SystemProperties.get through reflection; the receiver passed to
     * invoke is ignored for this static method. Returns null when the lookup or call fails.
     */
    private static Boolean isEthernetProxyEnabled() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            return NumberUtils.parseBool((String) method.invoke(clazz, "persist.sys.proxy_setting"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
