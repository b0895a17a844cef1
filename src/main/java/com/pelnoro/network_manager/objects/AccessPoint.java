package com.pelnoro.network_manager.objects;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.pelnoro.media_unit.R;
import com.pelnoro.network_manager.util.WifiConfigurationEx;
import com.pelnoro.network_manager.util.WifiManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;

import org.apache.commons.lang3.StringUtils;

/**
 * An access point plus all the data required to connect to it.
 */
public class AccessPoint implements Comparable<AccessPoint> {
	private static final String TAG = AccessPoint.class.getName();

	/**
	 * Fixed IDs returned by getNetworkId for the sentinels. They are negative so they never
	 * collide with real network IDs.
	 */
	public static final int ACCESS_POINT_EMPTY_ID = -1001;
	public static final int ACCESS_POINT_PLACEHOLDER_ID = -1002;
	public static final int ACCESS_POINT_NEW_ID = -1003;

	public static final int DISABLED_BAD_LINK = 1;
	public static final int DISABLED_ASSOCIATION_REJECTION = 2;
	public static final int DISABLED_AUTHENTICATION_FAILURE = 3;
	public static final int DISABLED_DHCP_FAILURE = 4;
	public static final int DISABLED_DNS_FAILURE = 5;
	public static final int DISABLED_WPS_START = 6;
	public static final int DISABLED_TLS_VERSION_MISMATCH = 7;

	/**
	 * Any WifiConfiguration associated with this access point. We keep this
	 * data so that we don't have to keep querying Android for this information.
	 * 
	 * If this is non-null, then the WifiConfiguration has been saved to Android
	 * at some point in the past, so we can update it.
	 */
	private WifiConfiguration wifiConfig;

	/**
	 * The networkId for this access point. This will be -1 if it is a new
	 * WifiConfig that hasn't been added to the supplicant yet.
	 */
	public int networkId = -1;

	/** If true, isCurrent() reports this access point as connected. */
	public boolean isCurrent = false;

	/** The SSID name without surrounding quotes. */
	private String ssid;

	/** The MAC Address in Android format, known as BSSID. */
	private String bssid;

	/** True if the configured network has a hidden SSID. */
	private boolean hiddenSSID = false;

	/** This is used only for scan results (not wifi configurations) */
	private int rssi = Integer.MIN_VALUE;

	/** The security type of this Access Point. */
	private SecurityType securityType = SecurityType.NONE;

	/** The Psk type of this Access Point. */
	private PskType pskType = PskType.UNKNOWN;

	private AccessPoint() {

	}
	
	private AccessPoint(int networkId){
		this.networkId = networkId;
	}

	public boolean isHiddenSSID() {
		return hiddenSSID;
	}

	/**
	 * True if the access point is preconfigured
	 */
	public boolean hasConfiguration() {
		return wifiConfig != null;
	}
	/**
	 * True if the access point is connected
	 */
	public boolean isCurrent() {
		// This lets a caller mark the access point connected before the stored configuration
		// status catches up.
		if (isCurrent) // we use this to force a connection status update
			return true;

		if (wifiConfig == null)
			return false;
		return wifiConfig.status == Status.CURRENT;
	}
	/**
	 * True if the access point is enabled
	 */
	public boolean isEnabled() {
		if (wifiConfig == null)
			return false;
		return wifiConfig.status == Status.ENABLED;
	}
	/**
	 * True if the access point is disabled
	 */
	public boolean isDisabled() {
		if (wifiConfig == null)
			return false;
		return wifiConfig.status == Status 
				.DISABLED;
	}
	/**
	 * The Reason why the access point is disabled
	 */
	public int getDisabledReason() {
        // -1 means there is no saved configuration to read a reason from.
        if (wifiConfig == null) {
            return -1;
        }
        return WifiConfigurationEx.wrapInstance(wifiConfig).getDisabledReason();
    }
	/**
	 * The readable security description
	 */
	public String getSecurityDescription(){
		if(securityType == SecurityType.PSK)
			return pskType.toString();
		return securityType.toString();
	}

	public static AccessPoint fromWifiConfiguration(WifiConfiguration config) {
		if (config == null) {
			return null;
		}
		AccessPoint accessPoint = new AccessPoint();
		accessPoint.networkId = config.networkId;
		accessPoint.ssid = config.SSID;
		accessPoint.bssid = config.BSSID;
		accessPoint.hiddenSSID = config.hiddenSSID;
		// Strip quotes around the SSID
		accessPoint.ssid = StringEx.deQuote(accessPoint.ssid);

		// Order matters: EAP is checked before PSK, and WEP only when neither key management is
		// allowed.
		if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
				|| config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
			// EAP
			accessPoint.securityType = SecurityType.EAP;
		} else if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			// PSK (WPA or WPA2)
			accessPoint.securityType = SecurityType.PSK;
			int value = 0;
			if (config.allowedProtocols.get(Protocol.WPA))
				 value |= PskType.WPA_BIT;
			if (config.allowedProtocols.get(Protocol.RSN))
				value |= PskType.WPA2_BIT;
			// The bitmask indexes PskType by ordinal. For example, WPA plus RSN gives 1|2 = 3,
			// which is WPA_WPA2, so the enum declaration order must stay.
			accessPoint.pskType = PskType.values()[value];
		} else if (config.wepKeys[0] != null) {
			// WEP (no pre-shared key)
			accessPoint.securityType = SecurityType.WEP;
		} else {
			// OPEN (no security, no password)
			accessPoint.securityType = SecurityType.NONE;
		}

		accessPoint.wifiConfig = config; // retain the WifiConfiguration

		return accessPoint;
	}

	/**
	 * Creates an access point and gleans its security settings from a scan result.
	 * 
	 * @param scanResult
	 */
	public static AccessPoint fromScanResult(ScanResult scanResult) {
		AccessPoint accessPoint = new AccessPoint();
		accessPoint.networkId = -1; // no network ID yet.
		accessPoint.ssid = scanResult.SSID;
		if (accessPoint.ssid != null && accessPoint.ssid.length() > 0
				&& accessPoint.ssid.charAt(0) == '\"') {
			accessPoint.ssid = StringEx.deQuote(accessPoint.ssid);
		}
		accessPoint.bssid = scanResult.BSSID;

		accessPoint.rssi = scanResult.level;

		// Substring checks on the capabilities text, with WEP tested first. A PSK entry without
		// "WPA-PSK" or "WPA2-PSK" gives value 0, which is UNKNOWN.
		if (scanResult.capabilities.contains("WEP")) {
			// WEP Network
			accessPoint.securityType = SecurityType.WEP;
		} else if (scanResult.capabilities.contains("PSK")) {
			// WPA Pre-shared key (with TKIP or AES)
			accessPoint.securityType = SecurityType.PSK;
			int value = 0;
			if (scanResult.capabilities.contains("WPA-PSK"))
				value |= PskType.WPA_BIT;
			if (scanResult.capabilities.contains("WPA2-PSK"))
				value |= PskType.WPA2_BIT;
			accessPoint.pskType = PskType.values()[value];
		} else if (scanResult.capabilities.contains("EAP")) {
			// WPA Enterprise (EAP = Extensible Authentication Protocol)
			accessPoint.securityType = SecurityType.EAP;
		} else {
			accessPoint.securityType = SecurityType.NONE;
		}

		return accessPoint;
	}

	/**
	 * Updates ourself from a new access point read from a scan result.
	 */
	public void update(ScanResult result) {
		// An empty BSSID in a scan result keeps the one already stored.
		if (!StringEx.isEmpty(result.BSSID)) {
			setBSSID(result.BSSID);
		}
		setRssi(result.level);
	}
	
	public int hashCode(){
		return StringUtils.isEmpty(getSSID()) ? ObjectEx.hashCode(getNetworkId()) : ObjectEx.hashCode(getSSID());
	}

	/**
	 * Updates ourself from the latest WifiConfiguration.
	 */
	public void update(WifiConfiguration config) {
		// pskType is not recomputed here, so it keeps whatever value was set earlier.
		networkId = config.networkId;
		this.ssid = config.SSID;
		if (ssid != null && ssid.length() > 0 && ssid.charAt(0) == '\"') {
			ssid = StringEx.deQuote(ssid);
		}
		
		Log.i(TAG, "Updating AccessPoint status: " + config.status);

		if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
				|| config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
			securityType = SecurityType.EAP;
		} else if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			securityType = SecurityType.PSK;
		} else if (config.wepKeys[0] != null) {
			securityType = SecurityType.WEP;
		} else {
			securityType = SecurityType.NONE;
		}

		this.wifiConfig = config; // retain the WifiConfiguration
	}


	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getSSID() {
		return ssid;
	}

	public String getInformation(){
		// The sentinels are matched by identity and show fixed resource strings instead of network
		// details.
		if(this == PLACEHOLDER)
			return ContextEx.getInstance().getString(R.string.wifi_loading_network_summary);
		else if(this == EMPTY)
			return ContextEx.getInstance().getString(R.string.wifi_select_network_summary);
		else if(this == NEW)
			return ContextEx.getInstance().getString(R.string.wifi_add_network_summary);

		StringBuilder builder = new StringBuilder();
		builder.append(ContextEx.getInstance().getString(R.string.network_secured_with, getSecurityDescription()));

		if(hasConfiguration()){
			builder.append(", ");
			builder.append(ContextEx.getInstance().getString(R.string.network_saved));

			// Only authentication and DHCP failures add text. Other disable reasons add nothing.
			if(isDisabled()) {
				switch (getDisabledReason()) {
					case DISABLED_AUTHENTICATION_FAILURE:
						builder.append(", ");
						builder.append(ContextEx.getInstance().getString(R.string.AccessPointErrorAuthenticationFailure));
						break;
					case DISABLED_DHCP_FAILURE:
						builder.append(", ");
						builder.append(ContextEx.getInstance().getString(R.string.AccessPointErrorDisabledDhcpFailure));
						break;
				}
			}
		}

		if(isCurrent()){
			builder.append(", ");
			builder.append(ContextEx.getInstance().getString(R.string.network_connected));
		}

		return builder.toString();
	}

	public String getTitle(){
		if(this == PLACEHOLDER)
			return ContextEx.getInstance().getString(R.string.wifi_loading_network);
		else if(this == EMPTY)
			return ContextEx.getInstance().getString(R.string.wifi_select_network);
		else if(this == NEW)
			return ContextEx.getInstance().getString(R.string.wifi_add_network);
		return ssid;
	}
	public void setBSSID(String bssid) {
		this.bssid = bssid;
	}

	public String getBSSID() {
		return bssid;
	}

	/**
	 * Sentinels report their fixed IDs even if their networkId field has been changed.
	 */
	public int getNetworkId() {
		if(this == EMPTY) return ACCESS_POINT_EMPTY_ID;
		if(this == PLACEHOLDER) return ACCESS_POINT_PLACEHOLDER_ID;
		if(this == NEW) return ACCESS_POINT_NEW_ID;

		return networkId;
	}

	public int getRssi() {
		return rssi;
	}

	public int getSignalLevel(){
		// With the default rssi of Integer.MIN_VALUE, this yields the lowest level, 0.
		return WifiManager.calculateSignalLevel(rssi, 4);
	}

	public SecurityType getSecurity(){
		return securityType;
	}

	public AccessPoint.PskType getPskType() {
		return pskType;
	}

	public WifiConfiguration getConfig(){
		if(wifiConfig == null && ActivityCompat.checkSelfPermission(ContextEx.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The match ignores surrounding quotes and letter case, and a found configuration is
			// cached in wifiConfig.
			wifiConfig = ListsEx.search(WifiManagerEx.getInstance().getConfiguredNetworks(), (item) -> StringUtils.equalsIgnoreCase(StringEx.deQuote(getSSID()), StringEx.deQuote(item.SSID)));
		}

		return wifiConfig;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AccessPoint && equals((AccessPoint) other);
	}

	private boolean equals(AccessPoint other) {

		// Two nameless access points match by network ID when either one has an ID. When neither
		// has one, they match only by identity, so the sentinels, which have no SSID, stay
		// distinct.
		if(StringUtils.isEmpty(getSSID()) && StringUtils.isEmpty(other.getSSID())){
			if(getNetworkId() != -1 || other.getNetworkId() != -1){
				return getNetworkId() == other.getNetworkId();
			}

			return this == other;
		}

		// A non-empty SSID alone decides equality, whatever the BSSID or network ID.
		return StringUtils.equals(getSSID(), other.getSSID());
	}

	public boolean isReachable()
	{
		return rssi == Integer.MAX_VALUE;
	}

	@Override
	public int compareTo(AccessPoint other)
	{
		// Order: NEW and PLACEHOLDER first, then the current network. Entries with rssi not equal
		// to Integer.MAX_VALUE come before those with it, saved entries (networkId != -1) come
		// before unsaved ones, and SSID ignoring case breaks ties.
		if(this == other)
			return 0;
		if(this == NEW || (this == PLACEHOLDER && other != NEW))
			return -1;
		if(other == NEW || other == PLACEHOLDER)
			return 1;

		if(isCurrent() != other.isCurrent())
			return isCurrent() ? -1 : 1;
		if(rssi != Integer.MAX_VALUE && other.rssi == Integer.MAX_VALUE)
			return -1;
		if(rssi == Integer.MAX_VALUE && other.rssi != Integer.MAX_VALUE)
			return 1;
		if(networkId != -1 && other.networkId == -1)
			return -1;
		if(networkId == -1 && other.networkId != -1)
			return 1;

	return StringEx.compareIgnoreCase(ssid, other.ssid);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (isCurrent()) {
			buf.append(" * ");
		} 

		buf.append("BSSID: ").append(bssid).append(" SSID: \"").append(ssid)
				.append("\" networkId: ").append(networkId).append(" rssi: ")
				.append(rssi).append(" secured with: ").append(securityType);
		if (wifiConfig != null) {
			buf.append(", saved");
		}

		return buf.toString();
	}

	/**
	 * These sentinels are compared by reference throughout, so they must never be copied or
	 * recreated.
	 */
	public static final AccessPoint NEW = new AccessPoint(ACCESS_POINT_NEW_ID);
	public static final AccessPoint EMPTY = new AccessPoint(ACCESS_POINT_EMPTY_ID);
	public static final AccessPoint PLACEHOLDER = new AccessPoint(ACCESS_POINT_PLACEHOLDER_ID);

	public static final Predicate<AccessPoint> filterIsCurrent = AccessPoint::isCurrent;


	/**
	 * This is used for PSK; the ordinal is a bitmask of WPA_BIT and WPA2_BIT.
	 */
	public enum PskType {
		/**
		 * The values 0..3 equal the ordinals and the WPA_BIT/WPA2_BIT combinations that
		 * fromScanResult and fromWifiConfiguration use as array indexes.
		 */
		UNKNOWN(0, "<Unknown>"),
		WPA(1, "WPA PSK"),
		WPA2(2, "WPA2 PSK"),
		WPA_WPA2(3, "WPA/WPA2 PSK"),
		;

		public static final int WPA_BIT = 1;
		public static final int WPA2_BIT = 1 << 1;

		private final int value;
		private final String name;

		PskType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}
}
