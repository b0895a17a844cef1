/*
 * Runs an Ethernet static-IP test. go1 sends a NetworkConnectionJob carrying a StaticIp built from
 * the expected constants, and registers a listener before starting the job. When the listener
 * fires, go2 runs validate on the test's executor, stores the verdict in isSuccess and calls
 * onReadyPending. validate then checks, in order, the connection type, that DHCP is off, that
 * static parameters exist, and each address field. The first failure stops validation and leaves
 * its message in error.
 */
package com.pelnoro.network_manager.tests;

import android.util.Log;

import com.pelnoro.network_manager.objects.ConnectionType;
import com.pelnoro.network_manager.objects.IpMode;
import com.pelnoro.network_manager.objects.StaticIp;
import com.pelnoro.network_manager.util.NetworkConnectionJob;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.TestJob;
import com.pelnoro.shared.objects.ThreadEx;

import org.apache.commons.lang3.StringUtils;

public class EthernetStaticIpTest extends TestJob<EthernetStaticIpTest>
{
	private final static IpMode IP_MODE = IpMode.STATIC;
	private final static ConnectionType CONNECTION_TYPE = ConnectionType.ETHERNET;
	private final static String TAG = EthernetStaticIpTest.class.getName();

	/**
	 * These expected values are both written into the job in go1 and compared in validate, so
	 * changing one constant changes both sides of the test.
	 */
	private final static String IPADDRESS	= "10.42.1.165";
	private final static String GATEWAY	= "10.42.0.1";
	private final static String NETMASK	= "255.255.0.0";
	private final static String DNS1		= "10.42.0.1";
	/**
	 * StringUtils.equalsIgnoreCase(null, null) is true and (null, "x") is false, so the dns2 check
	 * passes only when the device reports no second DNS server.
	 */
	private final static String DNS2		= null;

	@Override
	protected void go1()
	{
		Log.d(TAG, "Test started");

		NetworkConnectionJob job = new NetworkConnectionJob();
		job.mode = IP_MODE;
		job.type = CONNECTION_TYPE;
		job.staticIp = new StaticIp();
		job.staticIp.dns1 = DNS1;
		job.staticIp.dns2 = DNS2;
		job.staticIp.ipAddress = IPADDRESS;
		job.staticIp.netmask = NETMASK;
		job.staticIp.gateway = GATEWAY;

		job.OnBusyListenersOnUI.add(new OnReadyListener<NetworkConnectionJob>() {
			@Override
			public void onReady(NetworkConnectionJob value) {
				// The second argument here is 2000, against 30000 in the DHCP tests.
				ThreadEx.runOnBackgroundThread(()-> getExecutor().execute(() -> go2()), 2000);
			}
		});

		job.go();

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
			error = "Ethernet not configured";
			Log.e(TAG, error);
			return false;
		}

		// If DHCP still reports as configured, the static mode was not applied, so the test fails
		// before it reads any parameters.
		if (networkManager.isDhcpConfigured())
		{
			error = "Static ip not configured";
			Log.e(TAG, error);
			return false;
		}

		StaticIp actualStaticIp = networkManager.getStaticIpParameters();

		// This guard keeps the field reads below from throwing NullPointerException.
		if(actualStaticIp == null)
		{
			error = "No static ip description";
			Log.e(TAG, error);
			return false;
		}

		if(!StringUtils.equalsIgnoreCase(IPADDRESS, actualStaticIp.ipAddress))
		{
			error = String.format("Mismatching ip address (%s != %s)", actualStaticIp.ipAddress, IPADDRESS);
			Log.e(TAG, error);
			return false;
		}

		if(!StringUtils.equalsIgnoreCase(NETMASK, actualStaticIp.netmask))
		{
			error = String.format("Mismatching netmask (%s != %s)", actualStaticIp.netmask, NETMASK);
			Log.e(TAG, error);
			return false;
		}

		if(!StringUtils.equalsIgnoreCase(GATEWAY, actualStaticIp.gateway))
		{
			error = String.format("Mismatching gateway (%s != %s)", actualStaticIp.gateway, GATEWAY);
			Log.e(TAG, error);
			return false;
		}

		if(!StringUtils.equalsIgnoreCase(DNS1, actualStaticIp.dns1))
		{
			error = String.format("Mismatching dns1 (%s != %s)", actualStaticIp.dns1, DNS1);
			Log.e(TAG, error);
			return false;
		}

		if(!StringUtils.equalsIgnoreCase(DNS2, actualStaticIp.dns2))
		{
			error = String.format("Mismatching dns2 (%s != %s)", actualStaticIp.dns2, DNS2);
			Log.e(TAG, error);
			return false;
		}

		return true;
	}
}
