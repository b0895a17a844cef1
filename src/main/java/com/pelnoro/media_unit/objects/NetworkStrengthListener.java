/*
 * Polls the Wi-Fi signal level while the device is on Wi-Fi, on a 0 to 99 scale from
 * calculateSignalLevel with 100 levels, and notifies listeners when it moves by at least
 * threshold. One shared instance owns a NetworkListener and the timer; other instances only
 * register in children. The first instance to join starts the shared one, and the last to leave
 * stops it. Polling starts 5 s after Wi-Fi is detected, repeats every 30 s, and is cancelled when
 * a change reports a type other than Wi-Fi.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

// monitors the network strength

public class NetworkStrengthListener implements OnStatListener
{
	private static final int TIMEOUT_INITIAL = (5 * 1000); // (5 sec)
	private static final int TIMEOUT_INTERVAL = (30 * 1000); //(30 sec)

	/**
	 * Holds weak references to non-shared instances that called start; when the set is empty, the
	 * shared instance is started or stopped.
	 */
	private static Set<WeakReference<NetworkStrengthListener>> children = new HashSet<>();
	private static NetworkStrengthListener instance;
	/**
	 * Static, so at most one polling task exists across all instances.
	 */
	private static ThreadEx.ScheduledRunnable timer;
	private static int signalStrength;

	private final WeakReference<NetworkStrengthListener> weak = new WeakReference<>(this);
	private NetworkListener listener;
	private WifiManager wifiManager;

	public int threshold;
	public OnChangedListeners<NetworkStrengthListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
	public OnChangedListeners<NetworkStrengthListener> OnChangedListeners = new OnChangedListeners<>();

	//---

	private Executor getExecutor()
	{
		return ThreadEx.getNetworkExecutor();
	}

	@Override
	public void start()
	{
		// A non-shared instance starts the shared one only when it is the first to join, then
		// records itself.
		if (getInstance() !=  this)
		{
			if (SetEx.isEmpty(children))
			{
				NetworkStrengthListener.getInstance().start();
			}
			children.add(weak);
			return;
		}
		else if (listener != null)
		{
			// The shared instance starts once; a second start is ignored while listener is set.
			return;
		}

		listener = new NetworkListener();
		listener.OnChangedListeners.add(new OnChangedListener<NetworkListener>()
		{
			@Override
			public void onChanged(NetworkListener networkListener)
			{

				if (NetworkListener.getType() == NetworkTypeConstants.WIFI)
				{
					wifiManager = (WifiManager)ContextEx.getInstance().getApplicationContext().
						getSystemService(Context.WIFI_SERVICE);

					if (wifiManager != null)
					{
						// Takes an immediate reading without notifying; later ticks compare their
						// readings against it.
						signalStrength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().
							getRssi(), 100);

						// start timer
						if (timer == null)
						{
							timer = ThreadEx.scheduleWithFixedDelay(NetworkStrengthListener.this::onTick,
								getExecutor(),
								TIMEOUT_INITIAL,
								TIMEOUT_INTERVAL,
								TimeUnit.MILLISECONDS,
								"");
						}
					}
				}
				else
				{
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}
				}
			}
		});
		listener.start();
	}

	//---

	@Override
	public void stop()
	{
		// Removing the last child stops the shared instance.
		if (getInstance() != this)
		{
			children.remove(weak);
			if (SetEx.isEmpty(children))
			{
				NetworkStrengthListener.getInstance().stop();
			}
			return;
		}

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (listener != null)
		{
			listener.stop();
			listener = null;
		}
	}

	//---

	private void onValue(int newSignalStrength)
	{
		// Runs on the shared instance through onTick, so its threshold and listener sets are the
		// ones used. With threshold 5 and a stored 60, a reading of 63 is ignored, while 66 is
		// stored and reported; the default threshold of 0 reports every reading, even an unchanged
		// one.
		if (Math.abs(newSignalStrength - signalStrength) < threshold)
		{
			return;
		}
		signalStrength = newSignalStrength;

		OnChangedListeners.onChanged(this);
		OnChangedListenersOnUI.onChanged(this);
	}

	//---

	static public int getSignalStrength()
	{
		return signalStrength;
	}

	static public NetworkStrengthListener getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkStrengthListener();
		}

		return instance;
	}

	//--- callbacks

	private void onTick()
	{
		onValue(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100));
	}
}
