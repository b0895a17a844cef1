/*
 * Keeps the unit on a wired or Wi-Fi link. A lazily created singleton watches connectivity, and
 * when the active network is neither Wi-Fi nor Ethernet it turns those on and retries with growing
 * delays. Before API 24 it listens for the legacy connectivity broadcast through onReceive; from
 * API 24 it registers a NetworkCallback instead, and both paths end in the synchronized
 * tryConnect. The initialized, attempt and retryScheduled fields are shared by start, stop, the
 * callbacks and the delayed retries. tryConnect acts only after start() has registered, and stop()
 * unregisters so that a queued retry returns without work.
 */
package com.pelnoro.media_unit.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.ThreadEx;

public class NetworkMonitorReceiver extends BroadcastReceiver
{
	private static final String TAG = "NetworkMonitorReceiver";

	/**
	 * Set only on API 24 and later; null means no callback is registered, which unregisterReceiver
	 * treats as nothing to undo.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * True while a receiver or callback is registered; tryConnect does nothing while it is false,
	 * and _start will not register twice.
	 */
	private boolean initialized = false;
	/**
	 * Counts consecutive failed checks in the current round; it is reset to 0 when a connection is
	 * seen, after the fifth attempt, or on stop.
	 */
	private int attempt = 0;
	/**
	 * Prevents stacked retries: while a delayed retry is queued, every other tryConnect call
	 * returns at once.
	 */
	private boolean retryScheduled = false;
	private final int MAX_ATTEMPTS = 5;
	private static NetworkMonitorReceiver instance;

	private NetworkMonitorReceiver()
	{
		// The constructor only logs, and only when the feature is enabled; registration happens in
		// _start.
		if (!isSupported())
		{
			return;
		}

		Log.d(TAG, "constructor");
	}

	private static boolean isSupported()
	{
		// Uses the networkMonitor experimental option when a PLResponse instance exists and
		// carries it, otherwise UnitTypeConstants.isOmniPlay(). For example, an OmniPlay unit
		// whose options set networkMonitor to false is not supported.
		if (PLResponse.getInstance() == null ?
			UnitTypeConstants.isOmniPlay() :
			PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("networkMonitor") ?
				PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("networkMonitor") :
				UnitTypeConstants.isOmniPlay())
		{
			return true;
		}

		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		// Only the legacy connectivity broadcast is handled, and any change is treated like a lost
		// network, so Wi-Fi is force-enabled if needed.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			Log.d(TAG, "State change (legacy)");
			tryConnect(context, true);
		}
	}

	@SuppressWarnings("deprecation")
	private void unregisterReceiver()
	{
		Context context = ApplicationEx.getInstance().getBaseContext();
		// Mirrors _start: before API 24 the receiver itself was registered, so it is unregistered
		// directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			context.unregisterReceiver(this);
			initialized = false;
			return;
		}
		else if (networkCallback == null)
		{
			return;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.d(TAG, "unregisterReceiver: No ConnectivityManager");
			return;
		}

		connectivityManager.unregisterNetworkCallback(networkCallback);
		initialized = false;
		networkCallback = null;
	}

	private synchronized void retryConnect(final Context context, boolean forceWifi)
	{
		// Cleared before tryConnect so the retry itself is not rejected by the retryScheduled
		// guard.
		retryScheduled = false;
		tryConnect(context, forceWifi);
	}

	private synchronized void tryConnect(final Context context, boolean forceWifi)
	{
		// No check happens until the unit has an ID, registration is done and no delayed retry is
		// pending.
		if (PLCredentials.getPelnoRoID() == null)
		{
			return;
		}
		else if (!initialized)
		{
			return;
		}
		else if (retryScheduled)
		{
			return;
		}

		Log.d(TAG, "tryConnect...");

		ConnectivityManager connectivityManager = (ConnectivityManager)context.
			getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.d(TAG, "No ConnectivityManager");
			return;
		}

		boolean isWifi = false;
		boolean isEthernet = false;
		// From API 23 the transports of the active network are read; earlier versions ask whether
		// the Wi-Fi or Ethernet network types are connected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork != null)
			{
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
				if (networkCapabilities != null)
				{
					isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					isEthernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
				}
			}
		}
		else
		{
			NetworkInfo wifiSettings = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo ethernetSettings = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			isWifi = wifiSettings != null && wifiSettings.isConnected();
			isEthernet = ethernetSettings != null && ethernetSettings.isConnected();
		}

		// Any other transport, such as cellular, or no active network at all counts as not
		// connected.
		if (!isWifi && !isEthernet)
		{
			Log.d(TAG, String.format("tryConnect: Connection attempt %d/%d", ++attempt, MAX_ATTEMPTS));
			PLLog.d(TAG, String.format("Connection attempt %d/%d", attempt, MAX_ATTEMPTS));
			if (forceWifi)
			{
				PLSystemAPI.forceEnableWifi();
			}
			else
			{
				PLSystemAPI.enableWifi();
			}

			PLSystemAPI.enableEthernet();
			// From the second attempt on, the Wi-Fi link is also dropped and re-established.
			if (attempt > 1)
			{
				Log.d(TAG, "tryConnect: Release/renew");
				PLSystemAPI.disconnectReconnectWifi();
			}

			// The delay grows linearly: 30 s after attempt 1, then 60, 90 and 120 s, so the fifth
			// attempt comes 300 s after the first. That attempt gives up and resets attempt, so
			// the next network event starts a new round.
			if (attempt < MAX_ATTEMPTS)
			{
				Log.d(TAG, String.format("tryConnect: Retrying in %ds", (attempt * 30)));
				retryScheduled = true;
				// The retry runs on a background thread and re-enters through retryConnect, which
				// is synchronized like this method.
				ThreadEx.runOnBackgroundThread(() -> retryConnect(context, forceWifi), attempt * 30 * 1000);
			}
			else
			{
				Log.d(TAG, "tryConnect: Giving up, waiting for new event");
				attempt = 0;
			}
		}
		else
		{
			Log.d(TAG, "tryConnect: Already connected");
			attempt = 0;
		}
	}

	@SuppressWarnings("deprecation")
	private void _start()
	{
		Log.d(TAG, "start");

		if (!isSupported())
		{
			return;
		}
		else if (!PLSystemAPI.isAvailable())
		{
			return;
		}
		else if (initialized)
		{
			return;
		}

		Context context = ApplicationEx.getInstance().getBaseContext();
		// Before API 24 the deprecated CONNECTIVITY_ACTION broadcast is used, and no immediate
		// check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			initialized = true;
			return;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)context.
			getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.d(TAG, "start: No ConnectivityManager");
			initialized = false;
			return;
		}

		// Any network with internet capability fires the callbacks; tryConnect then decides
		// whether the active one is Wi-Fi or Ethernet.
		NetworkRequest networkRequest = new NetworkRequest.Builder().
			addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).
			build();
		networkCallback = new ConnectivityManager.NetworkCallback()
		{
			// Losing a network, or having none available, force-enables Wi-Fi; a newly available
			// network only enables it normally.
			@Override
			public void onLost(final Network network)
			{
				super.onLost(network);
				Log.d(TAG, "Network lost!");
				PLLog.d(TAG, "Network lost");
				NetworkMonitorReceiver.this.tryConnect(context, true);
			}

			@Override
			public void onAvailable(final Network network)
			{
				super.onAvailable(network);
				Log.d(TAG, "Network available!");
				NetworkMonitorReceiver.this.tryConnect(context, false);
			}

			@Override
			public void onUnavailable()
			{
				super.onUnavailable();
				Log.d(TAG, "Network unavailable!");
				NetworkMonitorReceiver.this.tryConnect(context, true);
			}
		};
		connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
		initialized = true;

		// Checks right away, so a unit that starts without Wi-Fi or Ethernet does not wait for a
		// network event.
		tryConnect(context, false);
	}

	private void _stop()
	{
		Log.d(TAG, "stop");
		if (!initialized)
		{
			return;
		}

		// attempt is reset, but retryScheduled is left as is; a queued retry clears it and then
		// stops at the initialized check.
		attempt = 0;

		unregisterReceiver();
	}

	//---

	static public void start()
	{
		// Creates the single instance on the first call; later calls reuse it, and _start ignores
		// repeats while registered.
		if (instance == null)
		{
			instance = new NetworkMonitorReceiver();
		}
		instance._start();
	}

	static public void stop()
	{
		// Nothing to stop if start was never called.
		if (instance == null)
		{
			return;
		}
		instance._stop();
	}
}
