/*
 * Tracks the active network's type, IP and MAC address in static fields and notifies listeners
 * when they are refreshed. On Sony units start polls SonySystemApi every minute; elsewhere it
 * registers a connectivity broadcast receiver. Both routes go through onChangedPending, which
 * folds requests into one onChanged run on the network executor. The static getters read whatever
 * the most recent refresh of any instance left behind. getConfig and getAsyncConfig report DHCP or
 * static IP settings from NetworkManagerEx.
 */
package com.pelnoro.media_unit.objects;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.app.ActivityCompat;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.util.EthernetManagerEx;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NetworkListener implements OnStatListener {

    /**
     * Filled by the background task of getAsyncConfig and returned by a later call.
     */
    public static Map<String, Object> asyncConfig;
    private final static String TAG = NetworkListener.class.getSimpleName();
    public OnChangedListeners<NetworkListener> OnChangedListeners, OnChangedListenersOnUI;
    private static NetworkListener instance;
    private static final Set<WeakReference<NetworkListener>> children = new HashSet<>();
    private ConnectivityManager connectivityManager;
    private boolean isReceiverRegistered = false;
    private static NetworkInfo networkInfo;
    private static NetworkTypeConstants type;
    /**
     * Set while a refresh is queued, so further requests are dropped until it runs.
     */
    private boolean isOnChangedPending = false;

    private static WifiInfo wifiInfo;
    private static ScanResult wifiNetwork;
    private static String ipAddress, macAddress;

    /**
     * Last values seen by the Sony path, compared to decide whether to notify.
     */
    private static NetworkTypeConstants lastKnownNetworkType;
    private static String lastKnownIpAddress, lastKnownMacAddress;

    public NetworkListener() {
        super();

        this.OnChangedListeners = new OnChangedListeners<>(false);
        this.OnChangedListenersOnUI = new OnChangedListeners<>(true);
    }

    public static String getName() {
        try {
            // Any exception, including a null wifiInfo before the first Wi-Fi refresh, gives null.
            // So does the placeholder "<unknown ssid>", compared case-insensitively.
            String name = StringEx.deQuote(wifiInfo.getSSID());
            if (!StringUtils.equalsIgnoreCase("<unknown ssid>", name))
                return name;
        } catch (Exception ex) {
            return null;
        }

        return null;
    }

    public static String getTypeName(String defaultValue) {
        // A null type, as after a refresh with no active network, returns defaultValue. Each known
        // type maps to a string resource.
        if (type != null)
            switch (type) {
                case MOBILE:
                    return getContext().getString(R.string.NetworkTypeNameMobile);
                case ETHERNET:
                    return getContext().getString(R.string.NetworkTypeNameEthernet);
                case WIFI:
                    return getContext().getString(R.string.NetworkTypeNameWifi);
            }

        return defaultValue;
    }

    public static String getTypeName() {
        return getTypeName(null);
    }

    public static NetworkTypeConstants getType() {
        return type;
    }

    public static Map<String, Object> getConfig() {
        try {
            Map<String, Object> iface = new HashMap<>();

            NetworkManagerEx manager = NetworkManagerEx.getInstance();

            // The map holds ipAssignment as DHCP or STATIC. For STATIC with parameters available,
            // it adds a nested static map of ip, netmask, gateway and dns1, plus dns2 only when
            // non-empty. Any exception returns null.
            if (manager.isDhcpConfigured()) {
                iface.put("ipAssignment", "DHCP");
            } else {
                iface.put("ipAssignment", "STATIC");

                StaticIp staticIp = manager.getStaticIpParameters();
                if (staticIp != null) {
                    Map<String, Object> staticProperties = new HashMap<>();

                    staticProperties.put("ip", staticIp.ipAddress);
                    staticProperties.put("netmask", staticIp.netmask);
                    staticProperties.put("gateway", staticIp.gateway);
                    staticProperties.put("dns1", staticIp.dns1);
                    if (!StringUtils.isEmpty(staticIp.dns2))
                        staticProperties.put("dns2", staticIp.dns2);

                    iface.put("static", staticProperties);
                }
            }

            return iface;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Context getContext() {
        return ApplicationEx.getInstance().getApplicationContext();
    }

    @Override
    public void stop() {
        try {
            if (sonyRunner != null) {
                sonyRunner.cancel();
                sonyRunner = null;
            }

            if (isReceiverRegistered) {
                // The flag is cleared before unregistering, so a later start registers again even
                // if unregisterReceiver throws, since exceptions here are ignored.
                isReceiverRegistered = false;
                getContext().unregisterReceiver(this.connectivityReceiver);
            }
        } catch (Exception ex) {

        }
    }

    private ThreadEx.ScheduledRunnable sonyRunner = null;

    @Override
    public void start() {
        try {
            // Sony units are polled every minute, while other units listen for connectivity
            // broadcasts. The null and registration checks make repeated start() calls no-ops. Both paths also
            // trigger an immediate refresh.
            if (UnitTypeConstants.isSony()) {
                if (sonyRunner == null)
                    sonyRunner = ThreadEx.scheduleWithFixedDelay(
                            NetworkListener.this::onChangedPending, 1, TimeUnit.MINUTES, "networkListenerInterval");

                onChangedPending();
            } else {
                if (!isReceiverRegistered) {
                    Context context = getContext();

                    // Kept for onChanged, which on non-Sony units reads the active network from
                    // it, so start must run before any refresh there.
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    isReceiverRegistered = true;

                    onChangedPending();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void onChangedPending() {
        if (isOnChangedPending)
            return;
        isOnChangedPending = true;

        // Runs onChanged after a delay of 100 on the network executor, then clears the flag. A
        // burst of broadcasts within that window therefore leads to one refresh.
        ThreadEx.runOnExecutor(ThreadEx.getNetworkExecutor(), new Runnable() {
            @Override
            public void run() {
                onChanged();
                isOnChangedPending = false;
            }
        }, 100);
    }

    private void onChanged(NetworkTypeConstants type, String ipAddress, String macAddress) {
        // Fires only when type, IP or MAC differ from the last values seen, so the same connection
        // polled each minute notifies once.
        if (type != lastKnownNetworkType
                || !StringUtils.equals(ipAddress, lastKnownIpAddress)
                || !StringUtils.equals(macAddress, lastKnownMacAddress)) {
            // this.type and the others are static, so the update is visible to every instance and
            // to the static getters.
            this.type = type;
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;

            lastKnownNetworkType = type;
            lastKnownIpAddress = ipAddress;
            lastKnownMacAddress = macAddress;

            OnChangedListeners.onChanged(this);
            OnChangedListenersOnUI.onChanged(this);
        }
    }

    public void onChanged() {
        if (UnitTypeConstants.isSony()) {
            SonySystemApi.NetworkInfo netInfo = SonySystemApi.getNetworkInfo();

            // No connection info means no network: all three values become null, which notifies
            // once when a connection is lost.
            if (netInfo == null || netInfo.activeConnection == null) {
                onChanged(null, null, null);
            } else {
                SonySystemApi.NetworkConnection conn = netInfo.activeConnection;
                onChanged(
                        StringUtils.startsWith(conn.netif, "eth") ? NetworkTypeConstants.ETHERNET : NetworkTypeConstants.WIFI,
                        conn.ipAddrV4,
                        conn.hwAddr
                );
            }

            return;
        }

        // Needs connectivityManager from start(). With no active network, all three values are
        // cleared.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            type = null;
            ipAddress = null;
            macAddress = null;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = NetworkTypeConstants.WIFI;

                WifiManager wm = (WifiManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiInfo = wm.getConnectionInfo();

                    if (wifiInfo != null) {
                        // Scan results are read only with fine location permission; without it,
                        // wifiNetwork keeps its value from an earlier refresh.
                        if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            List<ScanResult> availableWifi = wm.getScanResults();
                            if (!ListsEx.isEmpty(availableWifi)) {
                                final String bssid = wifiInfo.getBSSID();
                                // The scan result with the same BSSID as the current connection
                                // becomes wifiNetwork.
                                wifiNetwork = ListsEx.search(availableWifi, new Predicate<ScanResult>() {
                                    @Override
                                    public boolean apply(ScanResult value) {
                                        return value != null && !StringUtils.isEmpty(value.BSSID) && value.BSSID.equals(bssid);
                                    }
                                });
                            } else
                                wifiNetwork = null;
                        }
                    } else
                        wifiNetwork = null;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                type = NetworkTypeConstants.MOBILE;
            } else {
                // Every other connectivity type, not just Ethernet, is reported as ETHERNET.
                type = NetworkTypeConstants.ETHERNET;
            }
        }

        // IP and MAC are re-read after the type is settled, because the MAC lookup takes the type.
        ipAddress = NetworkUtils.getIpAddress();
        macAddress = NetworkUtils.getMacAddress(type);

        // Unlike the Sony path, this notifies listeners on every refresh, whether or not the
        // values changed.
        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onChangedPending();
        }
    };

    public static boolean isConnected() {
        // Connectivity is judged only by a non-empty IP from the latest refresh or setIpAddress.
        return !StringUtils.isEmpty(ipAddress);
    }

    public NetworkListener getInstance() {
        // Creates and starts one shared listener on the first call; later calls return the same
        // object.
        if (instance == null) {
            instance = new NetworkListener();
            instance.start();
        }

        return instance;
    }

    public static WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public static ScanResult getWifiNetwork() {
        return wifiNetwork;
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static void setIpAddress(String value) {
        // The value stays until the next refresh overwrites it.
        ipAddress = value;
    }

    public static Map<String, Object> getAsyncConfig() {
        // EthernetManagerEx is obtained on the UI thread before getConfig runs on the network
        // executor. asyncConfig is read as this method returns, so the value given back is
        // normally one stored by an earlier call's task.
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                EthernetManagerEx.getInstance();

                ThreadEx.runOnExecutor(ThreadEx.getNetworkExecutor(), new Runnable() {
                    @Override
                    public void run() {
                        asyncConfig = getConfig();
                    }
                });
            }
        });

        return asyncConfig;
    }
}
