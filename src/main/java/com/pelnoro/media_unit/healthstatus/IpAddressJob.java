/*
 * Looks up the device IP address and finishes the job once it has one or gives up. go1 tries once
 * directly. If the result is empty, it polls NetworkUtils.getIpAddress on the network executor
 * every second, cancelling the poller and calling onReadyPending on success or after timeout empty
 * polls. value holds the last result, which may still be empty when the job ends.
 */
package com.pelnoro.media_unit.healthstatus;

import android.util.Log;

import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class IpAddressJob extends Job<IpAddressJob>
{
	/**
	 * Number of empty polls allowed before giving up, decremented on each empty poll; 3 means
	 * roughly three one-second retries.
	 */
	private int timeout = 3;
	public String value = null;
	private ThreadEx.ScheduledRunnable timer = null;

	public IpAddressJob()
	{

	}

	@Override
	protected void go1()
	{
		value = NetworkUtils.getIpAddress();
		if (StringUtils.isEmpty(value))
		{
			// No ip adres yet, try again until found or timeout
			timer = ThreadEx.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					value = NetworkUtils.getIpAddress();
					if (! StringUtils.isEmpty(value)) {
						timer.cancel();
						timer = null;
						Log.d(getClass().getName(), "New ip address: " + value);
						onReadyPending();
					} else {
						timeout--;
						if (timeout <= 0) {
							timer.cancel();
							timer = null;
							onReadyPending();
						}
					}
				}
			}, ThreadEx.getNetworkExecutor(), 1, TimeUnit.SECONDS, IpAddressJob.class.getName());
			return;
		}

		Log.d(getClass().getName(), "Got ip address: " + value);
		onReadyPending();
	}
}
