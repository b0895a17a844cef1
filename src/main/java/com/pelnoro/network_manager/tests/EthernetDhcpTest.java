/*
 * Runs an Ethernet DHCP connection test. go1 builds a NetworkConnectionJob for Ethernet in DHCP
 * mode, registers a listener and starts the job. When the listener fires, go2 is handed to the
 * test's executor through ThreadEx. go2 runs validate, stores the verdict in isSuccess and reports
 * completion with onReadyPending. validate reads the live state from the NetworkManagerEx
 * singleton and records the first failing check in error.
 */
package com.pelnoro.network_manager.tests;

import android.util.Log;

import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.IpMode;
import com.pelnoro.network_manager.util.NetworkConnectionJob;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.TestJob;
import com.pelnoro.shared.objects.ThreadEx;

public class EthernetDhcpTest extends TestJob<EthernetDhcpTest>
{
	private final static IpMode IP_MODE = IpMode.DHCP;
	private final static ConnectionType CONNECTION_TYPE = ConnectionType.ETHERNET;
	private final static String TAG = EthernetDhcpTest.class.getName();

	@Override
	protected void go1()
	{
		Log.d(TAG, "Test started");

		NetworkConnectionJob job = new NetworkConnectionJob();
		job.mode = IP_MODE;
		job.type = CONNECTION_TYPE;

		// The listener is registered before job.go(), so it is already attached whenever the job
		// calls it.
		job.OnBusyListenersOnUI.add(new OnReadyListener<NetworkConnectionJob>() {
			@Override
			public void onReady(NetworkConnectionJob value) {
				// The second argument is 500 * 60 = 30000, against 2000 in the static-IP tests;
				// go2 then runs on the test's executor.
				ThreadEx.runOnBackgroundThread(()-> getExecutor().execute(() -> go2()), 500 * 60);
			}
		});

		job.go();

		// The verdict is not known here; it comes later from go2.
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

		// The interface type is checked first, so a wrong interface is reported ahead of the DHCP
		// state.
		if(actualConnectionType != CONNECTION_TYPE)
		{
			error = "Ethernet not configured";
			Log.e(TAG, error);
			return false;
		}

		if (!networkManager.isDhcpConfigured())
		{
			error = "Dhcp not configured";
			Log.e(TAG, error);
			return false;
		}

		return true;
	}
}
