/*
 * Classifies why the network is unusable into one NetworkTrouble value, which starts as UNKNOWN.
 * go1 as written only reports NO_NETWORK_CONFIGURED and finishes. The protected helpers set a
 * trouble and call onReadyPending themselves when they find a cause. Their booleans use opposite
 * senses: troubleShootEthernet returns true when it has finished the job, and troubleShootWifi
 * returns false when it has.
 */
package com.pelnoro.media_unit.healthstatus;

import android.net.wifi.WifiConfiguration;

import com.pelnoro.network_manager.util.NetworkUtils;
import com.pelnoro.network_manager.util.NetworkUtilsEx;
import com.pelnoro.network_manager.util.WifiConfigurationEx;
import com.pelnoro.shared.objects.Job;

import java.util.List;

public class NetworkTroubleshootJob extends Job<NetworkTroubleshootJob>
{
	private static final String TAG = NetworkTroubleshootJob.class.getCanonicalName();

	private static final int DNS_TIMEOUT = 5 * 1000;
	private static final int GATEWAY_TIMEOUT = 5 * 1000;

	public enum NetworkTrouble
	{
		NONE,
		NO_NETWORK_CONFIGURED,
		WIFI_DISABLED,
		WIFI_NOT_CONFIGURED,
		WIFI_BAD_LINK,
		WIFI_ACCESSPOINT_REJECTED,
		WIFI_AUTHENTICATION_FAILED,
		WIFI_WPS_STARTED,
		WIFI_TLS_MISMATCH,
		DHCP_SERVICE_MISSING,
		GATEWAY_UNREACHABLE,
		GATEWAY_INVALID,
		GATEWAY_MISSING,
		DNS_UNREACHABLE,
		DNS_INVALID,
		DNS_MISSING,
		ETHERNET_UNPLUGGED,
		PROXY_UNREACHABLE,
		PROXY_INVALID,
		PROXY_MISSING,
		SYNC_URL_DNS_FAIL,
		SYNC_URL_UNREACHABLE,
		UNKNOWN,
	}

	/**
	 * Result read through getNetworkTrouble; it holds UNKNOWN until a check sets it.
	 */
	private NetworkTrouble trouble;

	public NetworkTrouble getNetworkTrouble()
	{
		return trouble;
	}

	public NetworkTroubleshootJob()
	{
		trouble = NetworkTrouble.UNKNOWN;
	}

	protected void setNetworkTrouble(NetworkTrouble trouble)
	{
		this.trouble = trouble;
	}

	@Override
	protected void go1()
	{
		setNetworkTrouble(NetworkTrouble.NO_NETWORK_CONFIGURED);
		onReadyPending();
	}

	/**
	 * Finishes the job with ETHERNET_UNPLUGGED when no cable is detected; otherwise it leaves the
	 * job running and returns false.
	 */
	protected boolean troubleShootEthernet()
	{
		// Ethernet not plugged in
		if (!NetworkUtilsEx.isEthernetCablePluggedIn()) {
			setNetworkTrouble(NetworkTrouble.ETHERNET_UNPLUGGED);
			onReadyPending();
			return true;
		}

		return false;
	}

	/**
	 * Only the first disabled configuration decides the result, and enabled ones are skipped.
	 */
	protected boolean troubleShootWifi()
	{
		List<WifiConfiguration> configs = NetworkUtils.getWifiConfigurations();
		// A null or empty configuration list is reported as WIFI_NOT_CONFIGURED, and the job
		// finishes.
		if (configs == null || configs.isEmpty()) {
			setNetworkTrouble(NetworkTrouble.WIFI_NOT_CONFIGURED);
			onReadyPending();
			return false;
		}

		// When there is a configured network, we want to try why it won't connect
		for (WifiConfiguration network : configs) {
			// Disabled network
			if (network.status != WifiConfiguration.Status.DISABLED)
				continue;

			// Determine the reason why it is disabled
			switch (WifiConfigurationEx.wrapInstance(network).getDisabledReason()) {
			case 1:
				setNetworkTrouble(NetworkTrouble.WIFI_BAD_LINK);
				break;
			case 2:
				setNetworkTrouble(NetworkTrouble.WIFI_ACCESSPOINT_REJECTED);
				break;
			case 3:
				setNetworkTrouble(NetworkTrouble.WIFI_AUTHENTICATION_FAILED);
				break;
			case 4:
				setNetworkTrouble(NetworkTrouble.DHCP_SERVICE_MISSING);
				break;
			case 5:
				setNetworkTrouble(NetworkTrouble.DNS_INVALID);
				break;
			case 6:
				setNetworkTrouble(NetworkTrouble.WIFI_WPS_STARTED);
				break;
			case 7:
				setNetworkTrouble(NetworkTrouble.WIFI_TLS_MISMATCH);
				break;
			default:
				setNetworkTrouble(NetworkTrouble.UNKNOWN);
				break;
			}

			onReadyPending();
			return false;
		}

		// Configurations exist but none is disabled; the job is left unfinished for the caller to
		// continue.
		return true;
	}

	protected static void troubleShootMobile()
	{
	}
}
