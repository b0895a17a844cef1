/*
 * Wraps the platform connectivity service in a lazily created singleton and adds network
 * switching, DHCP control and status reporting on top of it. Most decisions hang on the preferred
 * type, which is wifi when wifi is enabled and ethernet otherwise, with a unit-type override. That
 * type picks the static IP source, the interface-name prefix and the DHCP lookup. Switching turns
 * both wifi and ethernet off, waits 3 seconds, enables one of them and then polls every 2 seconds
 * until it is up or the poll count runs out, and only then calls the listener. Reporting fills a
 * NetworkInfoEx snapshot from link properties, the Java interface list, wifi info, static IP
 * settings and proxy settings, with later sources overwriting earlier ones.
 */
package com.pelnoro.network_manager.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.HiddenClass;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConnectivityManager functionality extension
 */
public class NetworkManagerEx {

	private static final String TAG = NetworkManagerEx.class.getName();
	/**
	 * Sentinel returned by getCurrentConnectionType when there is no active network; it sits
	 * outside the non-negative platform type constants.
	 */
	public static final int TYPE_NONE = -1;
	/**
	 * Package-private check that is true unless PackageManagerEx reports a store build.
	 */
	static boolean isSupported() {
		return !PackageManagerEx.isStoreVersion();
	}
	/**
	 * Set once in the constructor; every connection query in this class goes through this field.
	 */
	public ConnectivityManager connectivityManager;
	/**
	 * The single instance handed out by getInstance, created on its first call.
	 */
	private static NetworkManagerEx instance;

	public static NetworkManagerEx getInstance() {
		if (instance == null) {
			instance = new NetworkManagerEx();
		}
		return instance;
	}

	private NetworkManagerEx() {
		// Get default connectivityManager to start with
		connectivityManager = (ConnectivityManager) ContextEx.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * @return type of the active connection, {@link #TYPE_NONE} in case there is no active connection
	 */
	public int getCurrentConnectionType() {
		// For this unit type the answer is always ethernet, even when no network is active at all.
		if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider())) {
			return ConnectivityManager.TYPE_ETHERNET;
		}
		// The platform returns null here when there is no default network, which maps to
		// TYPE_NONE.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			return TYPE_NONE;
		} else {
			return activeNetworkInfo.getType();
		}
	}

	/**
	 * Disables both wifi and ethernet, then enables the selected connection type.
	 *
	 * @param type {@link ConnectionType#ETHERNET } or {@link ConnectionType#WIFI }
	 * @param listener  notified once the selected connection type has been enabled
	 */
	public <T> void setPreferredNetworkType(ConnectionType type, OnReadyListener<T> listener) {
		// graceful stop then proceed forward
		WifiManagerEx.getInstance().setWifiEnabled(false);
		// Both interfaces are turned off first, so only the selected one comes back up.
		EthernetManagerWrapper.getInstance().setEthernetEnabled(false);
		// The enable step runs 3000 ms later on the UI thread, so this method returns long before
		// the listener is notified.
		ThreadEx.runOnUIThread(() -> enable(type, listener), 3000L);
	}

	/**
	 * Derived from whether wifi is switched on, not from the active connection, so a device with
	 * wifi enabled but routed over ethernet still reports WIFI.
	 */
	public ConnectionType getPreferredNetworkType() {
		if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider())) {
			return ConnectionType.ETHERNET;
		}
		if (WifiManagerEx.isEnabled()) {
			return ConnectionType.WIFI;
		} else {
			return ConnectionType.ETHERNET;
		}
	}

	public StaticIp getStaticIpParameters() {
		return getStaticIpParameters(getPreferredNetworkType());
	}

	/**
	 * Any type other than ETHERNET or WIFI yields a freshly constructed, empty StaticIp rather
	 * than null.
	 */
	public StaticIp getStaticIpParameters(ConnectionType type) {
		StaticIp staticIp = new StaticIp();
		if (type == ConnectionType.ETHERNET) {
			staticIp = EthernetManagerWrapper.getInstance().getStaticIpProperties();
		} else if (type == ConnectionType.WIFI) {
			staticIp = WifiManagerEx.getStaticIpProperties();
		}
		return staticIp;
	}

	/**
	 * @param ip plain IP information with or without DefaultGateway and DNS entries.
	 */
	public void setEthernetStaticIp(StaticIp ip) {
		EthernetManagerWrapper ewm = EthernetManagerWrapper.getInstance();
		// Ethernet is taken down before the address is written and brought back up last, so the
		// interface restarts with the new static settings.
		ewm.setEthernetEnabled(false);
		ewm.setEthernetStaticIp(ip);
		ewm.setUsingStaticIp(true);
		ewm.setEthernetEnabled(true);
	}

	public boolean isConnected() {
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network as well as when the active one is not yet
		// connected.
		return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
	}

	public DhcpInfo getDhcpInfo() {
		switch (getCurrentConnectionType()) {
			case ConnectivityManager.TYPE_ETHERNET: {
				// Ethernet gives null, the same as an unsupported type; only a wifi connection
				// yields DhcpInfo.
				return null;
            }
			case ConnectivityManager.TYPE_WIFI: {
				return WifiManagerEx.getInstance().getDhcpInfo();
            }
			// TYPE_NONE also lands here, so having no connection logs an error and returns null.
			default: {
				Log.e(TAG, "Unsupported connection type!");
				return null;
			}
		}
	}

	/**
	 * Looks up the configuration of the currently connected wifi network among the configured networks.
	 */
	@Nullable
	private WifiConfiguration getCurrentWifiConfig() {
		WifiManager wm = WifiManagerEx.getInstance();
		WifiInfo ci = wm.getConnectionInfo();
		if (ci == null) {
			return null;
		}
		int netId = ci.getNetworkId();
		// A network id of -1 means the current connection matches no configured network.
		if (netId == -1) return null;
		try {
			// Requires "android.permission.ACCESS_FINE_LOCATION".
			if (ActivityCompat.checkSelfPermission(ContextEx.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				List<WifiConfiguration> wps = wm.getConfiguredNetworks();
				if (ListsEx.isEmpty(wps)) {
					return null;
				} else {
					for (WifiConfiguration eachWc : wps) {
						// Matches the configured entry by network id, not by SSID.
						if (eachWc.networkId == netId) {
							return eachWc;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure during the lookup ends up as a null result.
			e.printStackTrace();
		}
		return null;
	}

	public boolean isUsingStaticIp() {
		boolean isUsingStaticIp = false;
		try {
			switch (getPreferredNetworkType()) {
				case WIFI:
					WifiConfiguration config = getCurrentWifiConfig();
					// With no matching wifi configuration the answer is false straight away; the
					// ethernet setting is not consulted.
					if (config == null) {
						return false;
					}
					WifiConfigurationEx wifiConfigurationWrapper = WifiConfigurationEx.wrapInstance(config);
					if (wifiConfigurationWrapper != null) {
						isUsingStaticIp = wifiConfigurationWrapper.isUsingStaticIp();
						break;
					}
					// no wifi wrapper available: fall back to the ethernet setting
				case ETHERNET:
					EthernetManagerWrapper ew = EthernetManagerWrapper.getInstance();
					if (ew != null) {
						isUsingStaticIp = ew.isUsingStaticIp();
					}
					break;
			}
		} catch (Exception e) {
			// Any exception leaves the result false, so isDhcpConfigured then reports DHCP.
			e.printStackTrace();
		}
		return isUsingStaticIp;
	}

	public boolean isDhcpConfigured() {
		// Pure negation, so every case where static IP cannot be confirmed counts as DHCP.
		return !isUsingStaticIp();
	}

	public boolean enableDhcp() {
		try {
			// If there are no active link properties, the null dereference is caught and false is
			// returned.
			String linkName = getActiveLinkProperties().getInterfaceName();
			return enableDhcp(linkName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean enableDhcp(NetworkTypeConstants type) {
		String linkName = getLinkName(type);
		return enableDhcp(linkName);
	}

	public boolean enableDhcp(String linkName) {
		try {
			// The DhcpResultsEx object is created fresh and discarded, so the boolean from
			// NetworkUtilsEx is the only result.
			return NetworkUtilsEx.runDhcp(linkName, new DhcpResultsEx());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean disableDhcp() {
		try {
			// Same null handling as enableDhcp: without active link properties the call returns
			// false.
			String linkName = getActiveLinkProperties().getInterfaceName();
			return disableDhcp(linkName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean disableDhcp(NetworkTypeConstants type) {
		return disableDhcp(getLinkName(type));
	}

	public boolean disableDhcp(String linkName) {
		try {
			return NetworkUtilsEx.stopDhcp(linkName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public LinkPropertyEx getActiveLinkProperties() {
		LinkPropertyEx linkPropertyEx;
		try {
			// From Android Q the public API for the active network is used; older versions reach
			// the hidden getActiveLinkProperties through reflection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				linkPropertyEx = LinkPropertyEx.wrapInstance(connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()));
			} else {
				Method method = connectivityManager.getClass().getMethod("getActiveLinkProperties");
				Object linkPropertyObject = method.invoke(connectivityManager);
				linkPropertyEx = LinkPropertyEx.wrapInstance(linkPropertyObject);
			}
			return linkPropertyEx;
		} catch (NoSuchMethodException ignore) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getLinkName(NetworkTypeConstants type) {
		return NetworkUtilsEx.getLinkName(type);
	}

	@Nullable
	public NetworkInterface getNetworkInterface(String networkInterfaceName) {
		try {
			// Returns null both when no interface has this name and when the lookup throws.
			return NetworkInterface.getByName(networkInterfaceName);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public NetworkInterface getNetworkInterface() {
		try {
			// Returns the first interface whose name starts with "eth" or "wlan", depending on the
			// preferred type; that type is re-read for every interface, and null is returned if
			// none matches.
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = enumeration.nextElement();
				if (getPreferredNetworkType() == ConnectionType.ETHERNET) {
					if (networkInterface.getName().startsWith("eth")) {
						return networkInterface;
					}
				} else if (getPreferredNetworkType() == ConnectionType.WIFI) {
					if (networkInterface.getName().startsWith("wlan")) {
						return networkInterface;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mutable holder for one status snapshot; the field initialisers are what readers see whenever
	 * a source supplies nothing.
	 */
	public static class NetworkInfoEx {
		public int type;
		public String connectionType = "-";
		public String networkInterfaceName = "";
		public String hwAddr = "";
		public String wifiSSID = "";

		public String ip = "0.0.0.0";
		/**
		 * Kept as the default unless static IP parameters overwrite it; the interface scan only
		 * sets mask.
		 */
		public String netmask = "255.255.255.0";
		/**
		 * Prefix length of the first IPv4 address, for example 24; stays 0 when the interface has
		 * no IPv4 address.
		 */
		public short mask = 0;
		public String gateway = "0.0.0.0";
		public String dns1 = "0.0.0.0";
		public String dns2 = "0.0.0.0";
		public String httpProxy = "";
		public String httpsProxy = "";

		/**
		 * Only set when the current connection is wifi.
		 */
		public int networkId;

		public NetworkInfoEx() {
		}

		@Override
		public String toString() {
			StringBuffer info = new StringBuffer();
			info.append("device: ").append(networkInterfaceName).append("\n");
			info.append("hwaddr: ").append(hwAddr).append("\n");
			info.append("ip: ").append(ip).append("/").append(mask).append("\n");
			info.append("gateway: ").append(gateway).append("\n");
			info.append("dns1: ").append(dns1).append("\n");
			info.append("dns2: ").append(dns2).append("\n");
			info.append("http-proxy: ").append(httpProxy).append("\n");
			info.append("https-proxy: ").append(httpsProxy).append("\n");
			return info.toString();
		}
	}

	/**
	 * Only logs the new wifi state; no other state is changed.
	 */
	private void wifiStateChanged(int wifiState) {
		Log.d(TAG, "wifiStateChanged!");
		switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				Log.d(TAG, "WifiManager.WIFI_STATE_DISABLING");
				Log.d(TAG,"Wifi disabling, stopping scanning!");
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				Log.d(TAG, "WifiManager.WIFI_STATE_DISABLED");
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Log.d(TAG, "WifiManager.WIFI_STATE_ENABLING");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Log.d(TAG, "WifiManager.WIFI_STATE_ENABLED");
				Log.d(TAG, "Wifi enabled successfully, start scanning");
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				Log.d(TAG, "WifiManager.WIFI_STATE_UNKNOWN");
				break;
		}
	}

	@Nullable
	private NetworkInfoEx networkInfoEx;

	@Nullable
	public NetworkInfoEx getNetworkInfo() {
		// Rebuilds on every call, so each call re-queries the system instead of returning a cached
		// value.
		buildNetworkInfoEx();
		return networkInfoEx;
	}

	public void buildNetworkInfoEx() {
		networkInfoEx = new NetworkInfoEx();
		// An interface named by the link properties is preferred; without them the prefix search
		// based on the preferred type is used instead.
		LinkPropertyEx linkProperty = getActiveLinkProperties();
		networkInfoEx.type = getCurrentConnectionType();
		NetworkInterface networkInterface = null;
		if (linkProperty != null) {
			networkInterface = getNetworkInterface(linkProperty.getInterfaceName());
		} else {
			networkInterface = getNetworkInterface();
		}
		if (networkInterface != null) {
			networkInfoEx.networkInterfaceName = networkInterface.getName();
			try {
				networkInfoEx.hwAddr = NetworkUtils.hardwareAddrToString(networkInterface.getHardwareAddress());
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		if (networkInterface != null) {
			networkInfoEx.networkInterfaceName = networkInterface.getName();
			try {
				networkInfoEx.hwAddr = NetworkUtils.hardwareAddrToString(networkInterface.getHardwareAddress());
			} catch (SocketException e) {
				e.printStackTrace();
			}
			List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
			for (InterfaceAddress interfaceAddress : addresses) {
				InetAddress inetAddress = interfaceAddress.getAddress();
				if (inetAddress instanceof Inet4Address) {
					networkInfoEx.ip = inetAddress.getHostAddress();
					networkInfoEx.mask = interfaceAddress.getNetworkPrefixLength();
					break;
				}
			}
		}
		if (getCurrentConnectionType() == ConnectivityManager.TYPE_WIFI) {
			WifiInfo wi = WifiManagerEx.getInstance().getConnectionInfo();
			networkInfoEx.wifiSSID = wi.getSSID();
			networkInfoEx.networkId = wi.getNetworkId();
			// Strips the quotes the platform puts around the SSID, so "\"Office\"" becomes Office.
			networkInfoEx.wifiSSID = StringEx.trimSuffix(StringEx.trimPrefix(networkInfoEx.wifiSSID, "\""), "\"");
		} else {
			networkInfoEx.wifiSSID = "N/A";
		}
		// Without link properties, gateway and DNS keep their defaults unless the static
		// parameters fill them; the snapshot is logged and the method returns early.
		if (linkProperty == null) {
			populateStaticIpParameters(networkInfoEx);
			Log.i(TAG, networkInfoEx.toString());
			return;
		}
		Collection<RouteInfo> routes = linkProperty.getRoutes();
		for (RouteInfo route : routes) {

			// RouteInfo.getGateway is called reflectively through HiddenClass; routes whose first
			// four gateway bytes are all zero are skipped, and the first other gateway is kept.
			HiddenClass hiddenClass = HiddenClass.wrapInstance(route);
			InetAddress gateway = (InetAddress) hiddenClass.invokeMethod("getGateway");
			byte[] address = gateway.getAddress();
			if (address[0] == 0 && address[1] == 0 && address[2] == 0 && address[3] == 0) {
				continue;
			}
			networkInfoEx.gateway = gateway.getHostAddress();
			break;
		}
		Collection<InetAddress> dnsServers = linkProperty.getDnsServers();
		if (dnsServers != null) {
			Iterator<InetAddress> interator = dnsServers.iterator();
			// Only the first two DNS servers are recorded; any further ones are ignored.
			if (interator.hasNext()) networkInfoEx.dns1 = interator.next().getHostAddress();
			if (interator.hasNext()) networkInfoEx.dns2 = interator.next().getHostAddress();
		}
		// Static settings are applied last so they override the values read from the link.
		populateStaticIpParameters(networkInfoEx);
	}

	private void populateStaticIpParameters(NetworkInfoEx networkInfo) {
		try {
			StaticIp staticIp = getStaticIpParameters();
			if (staticIp != null) {
				// Gateway and netmask are overwritten whenever a StaticIp comes back, but the DNS
				// entries only when they are non-empty.
				networkInfo.gateway = staticIp.gateway;
				networkInfo.netmask = staticIp.netmask;
				if (!StringUtils.isEmpty(staticIp.dns1)) {
					networkInfo.dns1 = staticIp.dns1;
				}
				if (!StringUtils.isEmpty(staticIp.dns2)) {
					networkInfo.dns2 = staticIp.dns2;
				}
			}
		} catch (Exception ignore) {
		}
		networkInfo.httpProxy = PLProxy.getInstance().get(PLProxy.Setting.HTTP_HOST);
		networkInfo.httpsProxy = PLProxy.getInstance().get(PLProxy.Setting.HTTPS_HOST);
		// An empty proxy is shown as "-" rather than left blank.
		if (StringEx.isEmpty(networkInfo.httpProxy)) {
			networkInfo.httpProxy = "-";
		}
		if (StringEx.isEmpty(networkInfo.httpsProxy)) {
			networkInfo.httpsProxy = "-";
		}
	}

	public static boolean isLocalAddress(String address) {
		try {
			// Only the ws scheme is rewritten to http before the host is parsed; wss is left as it
			// is.
			address = address.replace("ws://", "http://");
			String host = URI.getHost(address);
			if (!StringUtils.isEmpty(host)) {
				return host.matches("10\\..*" +
						"|192\\.168\\..*" +
						"|172\\.16\\..*" +
						"|172\\.17\\..*" +
						"|172\\.18\\..*" +
						"|172\\.19\\..*" +
						"|172\\.20\\..*" +
						"|172\\.21\\..*" +
						"|172\\.22\\..*" +
						"|172\\.23\\..*" +
						"|172\\.24\\..*" +
						"|172\\.25\\..*" +
						"|172\\.26\\..*" +
						"|172\\.27\\..*" +
						"|172\\.28\\..*" +
						"|172\\.29\\..*" +
						"|172\\.30\\..*" +
						"|172\\.31\\..*");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty host or a parsing failure also ends here and gives false.
		return false;
	}

	public static JSONObject getConfigurations() {
		JSONObject nwConfiguration = new JSONObject();
		try {
			NetworkManagerEx nwMan = getInstance();
			// The proxy entry is always present; staticIp is added only when DHCP is not in use
			// and parameters could be read.
			nwConfiguration.put("proxy",PLProxy.getInstance().toJSON());
			if (!nwMan.isDhcpConfigured()) {
				StaticIp st = nwMan.getStaticIpParameters();
				if (st != null) {
					nwConfiguration.put("staticIp", st.toJSON());
				}
			}
		} catch (JSONException e) {
			// On a JSON error, whatever was already added is still returned.
			e.printStackTrace();
		}
		return nwConfiguration;
	}

	/*****************************************************************************************
	 * Enable the given connection; the listener is notified once it is up or the wait times out
	 *
	 * @param type connection to enable
	 *****************************************************************************************/
	public <T> void enable(ConnectionType type, OnReadyListener<T> listener) {
		if (type == ConnectionType.WIFI) {
			enableWireless(listener);
		} else if (type == ConnectionType.ETHERNET) {
			enableEthernet(listener);
		} else {
			// A type that is neither WIFI nor ETHERNET calls the listener at once with null.
			listener.onReady(null);
		}
	}

	/**
	 * Shared by enableWireless and enableEthernet, so starting one wait while another is pending
	 * resets the count and replaces this reference.
	 */
	private ThreadEx.ScheduledRunnable enabler;
	private int enablerCounter;
	/**
	 * With a 2-second period the listener fires no later than the 11th poll, about 22 seconds
	 * after scheduling.
	 */
	private static final int ENABLER_TIMEOUT_COUNTER = 10;

	private <T> void enableWireless(OnReadyListener<T> listener) {
		final WifiManager wm = WifiManagerEx.getInstance();
		if (!wm.isWifiEnabled()) {
			// Wifi is only switched on if it is off, but the polling below runs in both cases.
			wm.setWifiEnabled(true);
		}
		enablerCounter = 0;
		enabler = ThreadEx.scheduleWithFixedDelay(() -> {
			// The enabler null check makes the callback fire once; on timeout the listener still
			// receives the WifiManager, so it cannot tell a timeout from success.
			if ((++enablerCounter > ENABLER_TIMEOUT_COUNTER || wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				&& enabler != null) {
				((OnReadyListener) listener).onReady(wm);
				enabler.cancel();
				enabler = null;
			}
		}, ThreadEx.getNetworkExecutor(), 2, TimeUnit.SECONDS, getClass().getName() + ":waitForWifi");
	}

	private <T> void enableEthernet(OnReadyListener<T> listener) {
		final EthernetManagerWrapper ethernetManagerWrapper = EthernetManagerWrapper.getInstance();
		// When ethernet is already enabled, the listener is called at once without waiting for
		// isUp.
		if (!ethernetManagerWrapper.isEnabled()) {
			ethernetManagerWrapper.setEthernetEnabled(true);
			enablerCounter = 0;
			enabler = ThreadEx.scheduleWithFixedDelay(() -> {
				// Polls every 2 seconds until the interface reports up or the counter passes the
				// limit, then passes the wrapper to the listener.
				if ((++enablerCounter > ENABLER_TIMEOUT_COUNTER || ethernetManagerWrapper.isUp())
						&& enabler != null) {
					((OnReadyListener) listener).onReady(ethernetManagerWrapper);
					enabler.cancel();
					enabler = null;
				}
			}, ThreadEx.getNetworkExecutor(), 2, TimeUnit.SECONDS, getClass().getName() + ":waitForEth");
		} else {
			listener.onReady((T) ethernetManagerWrapper);
		}
	}

}//class
