/*
 * Reads the MAC address of the network source chosen by the credential settings, polling for a few
 * seconds when it is not yet available, and stores it in value before finishing. Every path calls
 * onReadyPending once.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLCredentialSourceConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class EthMacJob extends Job<EthMacJob> {
	private static final String				TAG = EthMacJob.class.getSimpleName();
	private static final int				TIMEOUT = 5;

	public String							value;

	private ThreadEx.ScheduledRunnable		timer;

	/**
	 * Registers the callback on OnBusyListeners and starts the job; value in the job handed to the
	 * callback stays null if no address turned up.
	 */
	public static void go(final OnReadyListener<EthMacJob> callback) {
		EthMacJob job = new EthMacJob();

		job.OnBusyListeners.add(new OnReadyListener<EthMacJob>() {
			@Override
			public void onReady(EthMacJob item) {
				callback.onReady(item);
			}
		});

		job.go();
	}

	@Override
	public void go1() {
		String macAddress = NetworkUtils.getMacAddress(PLCredentialSourceConstants.getNetworkSource(PLCredentials.getSourceForPelnoroID()));

		// poll until the MAC address becomes available or the timeout runs out
		if (StringUtils.isEmpty(macAddress)) {
			// With TIMEOUT at 5 and one check per second, ticks one to four return while the
			// address is missing; the fifth brings timeout to 0 and ends polling with value unset.
			timeout = TIMEOUT;

			timer = ThreadEx.scheduleWithFixedDelay(() -> {
				timeout--;

				String currentMacAddress = NetworkUtils.getMacAddress(PLCredentialSourceConstants.getNetworkSource(PLCredentials.getSourceForPelnoroID()));

				if (StringUtils.isEmpty(currentMacAddress) && timeout > 0) return;

				if (!StringUtils.isEmpty(currentMacAddress)) {
					value = currentMacAddress;
				}

				// The timer cancels itself so onReadyPending fires only once.
				timer.cancel();
				timer = null;

				onReadyPending();
			}, ThreadEx.getNetworkExecutor(), 1, TimeUnit.SECONDS, TAG + ":timer");

			return;
		}

		if (!StringUtils.isEmpty(macAddress)) {
			value = macAddress;
		}

		onReadyPending();

	}
}
