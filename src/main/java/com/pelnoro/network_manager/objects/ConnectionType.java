/*
 * Maps network types to three values, either from a ConnectivityManager type constant or by name
 * through HiddenEnum.
 */
package com.pelnoro.network_manager.objects;

import android.net.ConnectivityManager;

import com.pelnoro.shared.objects.HiddenEnum;

public enum ConnectionType
{
	ETHERNET,
	WIFI,
	MOBILE;

	public static ConnectionType get(String value) {
		return (ConnectionType) HiddenEnum.get(ConnectionType.class).getEnumValue(value);
	}

	public static ConnectionType getFromConnectivityManagerInt(int value) {
		switch(value)
		{
			case ConnectivityManager.TYPE_MOBILE:
				return MOBILE;
			case ConnectivityManager.TYPE_WIFI:
				return WIFI;
			case ConnectivityManager.TYPE_ETHERNET:
				return ETHERNET;
		}

		// Any type constant other than mobile, wifi or ethernet gives null, so callers must handle
		// it.
		return null;
	}
}
