/*
 * Runs a Wi-Fi DHCP test. go1 starts a NetworkConnectionJob for Wi-Fi in DHCP mode with
 * AccessPoint.EMPTY as its access point. When the job's listener fires, go2 runs validate on the
 * test's executor, stores the result in isSuccess and calls onReadyPending. validate checks three
 * things in order: the preferred network type, that WifiManagerWrapper reports a current access
 * point, and that DHCP is configured. The first failure sets error.
 */
package com.pelnoro.network_manager.tests;

import android.util.Log;

import com.pelnoro.network_manager.objects.AccessPoint;
import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.IpMode;
import com.pelnoro.network_manager.util.NetworkConnectionJob;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.network_manager.wifi.WifiManagerWrapper;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.TestJob;
import com.pelnoro.shared.objects.ThreadEx;

public class WifiDhcpTest extends TestJob<WifiDhcpTest>
{
	private final static IpMode IP_MODE = IpMode.DHCP;
	private final static ConnectionType CONNECTION_TYPE = ConnectionType.WIFI;
	private final static String TAG = WifiDhcpTest.class.getName();

	@Override
	protected void go1()
	{
		Log.d(TAG, "Test started");

		NetworkConnectionJob job = new NetworkConnectionJob();
		job.mode = IP_MODE;
		job.type = CONNECTION_TYPE;
		job.accessPoint = AccessPoint.EMPTY;

		job.OnBusyListenersOnUI.add(new OnReadyListener<NetworkConnectionJob>() {
			@Override
			public void onReady(NetworkConnectionJob value) {
				// The second argument is 500 * 60 = 30000, the same as the Ethernet DHCP test; go2
				// then runs on the test's executor.
				ThreadEx.runOnBackgroundThread(() -> getExecutor().execute(() -> go2()), 500 * 60);
			}
		});

		job.go();

		// This line can log before go2 has produced the verdict.
		Log.d(TAG, "Test ended");
	}

	protected void go2()
	{
		isSuccess = validate();

		Log.d(TAG, "Test finished = " + isSuccess);
		onReadyPending();
	}

	private boolean validate()
	{
		NetworkManagerEx networkManager = NetworkManagerEx.getInstance();

		ConnectionType actualConnectionType = networkManager.getPreferredNetworkType();

		if(actualConnectionType != CONNECTION_TYPE)
		{
			error = "Wifi not configured";
			Log.e(TAG, error);
			return false;
		}

		// A null access point means Wi-Fi is the preferred type but nothing is associated, so the
		// DHCP check would say nothing useful.
		AccessPoint actualAccessPoint = WifiManagerWrapper.getCurrentAccesspoint();

		if(actualAccessPoint == null)
		{
			error = "Accesspoint not configured";
			Log.e(TAG, error);
			return false;
		}

		// DHCP is checked only after both the type and the access point have passed.
		if (!networkManager.isDhcpConfigured())
		{
			error = "Dhcp not configured";
			Log.e(TAG, error);
			return false;
		}

		return true;
	}
}
