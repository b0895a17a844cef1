/*
 * Runs a connection request as a chain of steps: enable the connection type, configure Ethernet or
 * Wi-Fi, apply the proxy, set the preferred network type, then report completion. The caller fills
 * the public fields before the job starts. Each later step is either queued on the job's executor
 * or fired from a NetworkManagerEx callback, so the steps run in that order. A configuration
 * failure does not stop the chain; it is recorded in status, and completeJob turns status into
 * isSuccess before calling onReadyPending.
 */
package com.pelnoro.network_manager.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.IpMode;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.objects.Status;
import com.pelnoro.network_manager.objects.WifiScanner;
import com.pelnoro.network_manager.objects.WifiSecurity;
import com.pelnoro.network_manager.wifi.WifiManagerWrapper;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

public class NetworkConnectionJob extends Job<NetworkConnectionJob> {
    private static final String TAG = NetworkConnectionJob.class.getName();
    public AccessPoint accessPoint;
    private ThreadEx.ScheduledRunnable enabler;
    public boolean hiddenSSID;
    public IpMode mode;
    public PLProxy.Settings proxy;
    public WifiSecurity security;
    public String ssid;
    public StaticIp staticIp;
    public ConnectionType type;
    /**
     * Starts as OK, and each failing configuration step overwrites it with the reason. completeJob
     * counts the job as successful only if status is still OK.
     */
    public Status status = Status.OK;

    @Override
    protected void go1() {
        // Configuration waits until NetworkManagerEx reports the type enabled; go2 runs from that
        // callback.
        NetworkManagerEx.getInstance().enable(this.type, new OnReadyListener<Object>() {
            @Override
            public final void onReady(Object obj) {
                NetworkConnectionJob.this.go2();
            }
        });
    }

    protected void go2() {
        Log.d(TAG, "go.2");
        if (this.type != null) {
            if (this.type == ConnectionType.ETHERNET) {
                goEthernet();
            } else if (this.type == ConnectionType.WIFI) {
                // EMPTY stands for the current access point. If the lookup returns null,
                // goWireless reports NEED_WIFI_SELECTION.
                if (this.accessPoint == AccessPoint.EMPTY) {
                    this.accessPoint = WifiManagerWrapper.getCurrentAccesspoint();
                }
                goWireless();
            }
        }
        // Reached for every type, null included, whether or not configuration failed. The boolean
        // results of goEthernet and goWireless are discarded, so only status carries the outcome.
        getExecutor().execute(this::applyProxy);
    }

    private void applyProxy() {
        Log.d(TAG, "go.3");
        if (this.proxy != null) {
            PLProxy.getInstance().set(this.proxy, true);
        }
        getExecutor().execute(this::setPreferredNetwork);
    }

    private void setPreferredNetwork() {
        Log.d(TAG, "go.4");
        NetworkManagerEx.getInstance().setPreferredNetworkType(this.type, new OnReadyListener<Object>() {
            @Override
            public void onReady(Object ignore) {
                Log.d(NetworkConnectionJob.TAG, "go.5");
                NetworkConnectionJob.this.getExecutor().execute(NetworkConnectionJob.this::completeJob);
            }
        });
    }

    private void completeJob() {
        if (this.type == ConnectionType.WIFI) {
            new WifiScanner().requestScan();
            WifiManagerWrapper.getCurrentAccesspoint();
        }
        this.isSuccess = this.status == Status.OK;
        onReadyPending();
    }

    private boolean goEthernet() {
        NetworkManagerEx.getInstance();
        EthernetManagerWrapper wrapper = EthernetManagerWrapper.getInstance();
        // Static mode turns DHCP off before writing the address and setting the static flag. The
        // other branch, taken for any non-STATIC mode including null, clears the flag first and
        // then re-enables DHCP.
        if (this.mode == IpMode.STATIC) {
            Log.d(TAG, "goEthernet.3");
            wrapper.disableDhcp();
            Log.d(TAG, "goEthernet.4");
            wrapper.setEthernetStaticIp(this.staticIp);
            Log.d(TAG, "goEthernet.5");
            wrapper.setUsingStaticIp(true);
            Log.d(TAG, "goEthernet.6");
        } else {
            Log.d(TAG, "goEthernet.8");
            wrapper.setUsingStaticIp(false);
            Log.d(TAG, "goEthernet.9");
            wrapper.enableDhcp();
            Log.d(TAG, "goEthernet.10");
        }
        return true;
    }

    private boolean goWireless() {
        NetworkManagerEx.getInstance();
        WifiManager wifiManager = WifiManagerEx.getInstance();
        Log.d(TAG, "goWireless.1");
        if (this.accessPoint == null) {
            this.status = Status.NEED_WIFI_SELECTION;
            return false;
        }
        WifiConfiguration config = this.accessPoint.getConfig();
        // For an existing config disabled after an authentication failure, security is reapplied,
        // unless the password was left masked (null), which keeps the stored key. A null result is
        // treated as a wrong password.
        if (config != null && this.accessPoint.getDisabledReason() == AccessPoint.DISABLED_AUTHENTICATION_FAILURE && (this.security == null || this.security.password != null)
                && WifiConfigurationEx.setupWifiSecurity(config, this.security) == null) {
            this.status = Status.INVALID_WIFI_PASSWORD;
            return false;
        }
        // An empty requested SSID falls back to the access point's SSID. A non-empty one is kept
        // even if it differs.
        if (StringEx.isEmpty(this.ssid) && !StringEx.isEmpty(this.accessPoint.getSSID())) {
            this.ssid = this.accessPoint.getSSID();
        }
        // With no stored configuration, a new one is built, and it requires an SSID. Security
        // settings are applied only when security is non-null.
        if (config == null) {
            config = new WifiConfiguration();
            if (StringEx.isEmpty(this.ssid)) {
                this.status = Status.INVALID_SSID;
                return false;
            }
            if (this.hiddenSSID) {
                config.hiddenSSID = true;
            }
            // WifiConfiguration.SSID expects a text SSID enclosed in double quotes.
            config.SSID = StringEx.quote(this.ssid);
            if (this.security != null && WifiConfigurationEx.setupWifiSecurity(config, this.security) == null) {
                Log.e(TAG, "setupWifiSecurity failed!");
                this.status = Status.INVALID_WIFI_PASSWORD;
                return false;
            }
        }
        WifiConfigurationEx configEx = WifiConfigurationEx.wrapInstance(config);
        if (this.mode == IpMode.STATIC) {
            configEx.setStaticIp(this.staticIp);
            configEx.setIpAssignment(IpAssignmentEx.STATIC);
        } else {
            configEx.setIpAssignment(IpAssignmentEx.DHCP);
        }
        if (this.hiddenSSID && this.security != null) {
            config.hiddenSSID = this.security.hiddenSSID;
        }
        // When the job asks for a hidden SSID, the configuration always ends up marked hidden.
        if (this.hiddenSSID) {
            config.hiddenSSID = true;
        }
        int netId = -1;
        // WifiManager returns -1 on failure. A stored network is updated first, and a new config
        // or a failed update falls back to addNetwork. For example, id 5 with updateNetwork
        // returning -1 goes on to addNetwork.
        if (config.networkId != -1) {
            netId = wifiManager.updateNetwork(config);
        }
        if (netId == -1) {
            netId = wifiManager.addNetwork(config);
            if (netId == -1) {
                this.status = Status.INVALID_WIFI_CONFIG;
                return false;
            }
        }
        // The true argument asks the platform to disable other networks for this attempt.
        // reconnect then starts the association, and saveConfiguration persists the change.
        if (!wifiManager.enableNetwork(netId, true)) {
            this.status = Status.COULD_NOT_CONNECT;
            return false;
        }
        if (!wifiManager.reconnect()) {
            this.status = Status.COULD_NOT_CONNECT;
            return false;
        }
        if (!wifiManager.saveConfiguration()) {
            this.status = Status.INVALID_WIFI_CONFIG;
            return false;
        }
        return true;
    }
}
