/*
 * Waits for a network connection, up to timeout milliseconds. go1 schedules a one-shot timeout and
 * a poller that runs at once and then every TIMEOUT_INTERVAL on the network executor. Each poll
 * builds a NetworkInfoEx, from the Sony system API on Sony units or from NetworkManagerEx
 * elsewhere, and stores it in the static lastKnownInfo. On a connection the poll marks isConnected
 * and finishes the job. The timeout aborts and finishes with isConnected false. The onReadyPending
 * override cancels both the timeout and the poller, so whichever ends first stops the other.
 */
package com.pelnoro.media_unit.healthstatus;

import android.net.ConnectivityManager;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NetworkInfoJob extends Job<NetworkInfoJob>
{
	private static final int TIMEOUT_INTERVAL = 1 * 1000;
	protected NetworkManagerEx.NetworkInfoEx networkInfo;
	/**
	 * Milliseconds before giving up; it is public and read in go1, so it must be set before the
	 * job starts.
	 */
	public int timeout = 10 * 1000;
	private boolean isConnected = false;
	protected ThreadEx.ScheduledRunnable timer = null;

	/**
	 * Shared by all instances and overwritten after each poll, including polls that find no
	 * connection; it is null until some poll has completed.
	 */
	private static NetworkManagerEx.NetworkInfoEx lastKnownInfo;

	public static NetworkManagerEx.NetworkInfoEx getLastKnownInfo()
	{
		return lastKnownInfo;
	}

	public NetworkInfoJob()
	{

	}

	public boolean isConnected()
	{
		return isConnected;
	}

	@Override
	protected void go1()
	{
		// The timeout runnable fires after timeout ms unless onReadyPending removes it first.
		ThreadEx.runOnExecutor(ThreadEx.getNetworkExecutor(), timeoutRunnable, timeout);

		timer = ThreadEx.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				if (UnitTypeConstants.isSony()) {
					networkInfo = new NetworkManagerEx.NetworkInfoEx();
					// Retrieve the Sony information and put them into the wrapper object
					SonySystemApi.NetworkInfo sonyNetworkInfo = SonySystemApi.getNetworkInfo();
					if (sonyNetworkInfo != null) {
						SonySystemApi.NetworkConnection connection = sonyNetworkInfo.activeConnection;
						if (connection != null) {
							// An active connection counts as connected on Sony units; its IPv4
							// address, interface type and hardware address are copied into the
							// wrapper.
							networkInfo.ip = connection.ipAddrV4;

							// Ethernet interfaces start with "eth", anything else is treated as wifi
							if (StringUtils.startsWithIgnoreCase(connection.netif, "eth"))
								networkInfo.type = ConnectivityManager.TYPE_ETHERNET;
							else
								networkInfo.type = ConnectivityManager.TYPE_WIFI;

							networkInfo.hwAddr = connection.hwAddr;

							// A poll racing with the timeout must not report a connection after
							// the job was aborted; returning here also skips updating
							// lastKnownInfo.
							if (isAborted)
								return;
							isConnected = true;
							onReadyPending();
						}
					}
				} else {
					// The wrapper is refreshed on every poll, whether or not the connection is up
					// yet.
					networkInfo = NetworkManagerEx.getInstance().getNetworkInfo();
					if (NetworkManagerEx.getInstance().isConnected()) {
						if (isAborted)
							return;
						isConnected = true;
						onReadyPending();
					}
				}
				lastKnownInfo = networkInfo;
			}
		}, ThreadEx.getNetworkExecutor(), 0, TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS, NetworkInfoJob.class.getName());
	}

	private final Runnable timeoutRunnable = new Runnable() {
		public void run()
		{
			if (isAborted)
				return;

			// Only reached when no poll has connected yet; the job then ends aborted, and callers
			// see isConnected() false.
			if (isConnected)
				return;

			abort();
			onReadyPending();
		}
	};

	@Override
	protected void onReadyPending()
	{
		// Stops the pending timeout and the poller before completing, so neither can call back
		// into a finished job.
		ThreadEx.removeCallbacks(timeoutRunnable);

		if (timer != null) { timer.cancel(); timer = null; }
		super.onReadyPending();
	}
}
