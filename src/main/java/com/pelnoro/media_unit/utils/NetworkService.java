/*
 * Lazily created singleton that holds at most one NetworkListener: start creates and starts one
 * only when none exists, and stop stops it and drops it, so repeated start or stop calls have no
 * further effect. onStartup starts it.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.objects.NetworkListener;

public class NetworkService
{
	private static NetworkService instance;

	private NetworkListener listener;

	public static NetworkService getInstance()
	{
		if (instance == null) instance = new NetworkService();

		return instance;
	}

	public void start()
	{
		if (this.listener == null)
		{
			this.listener = new NetworkListener();
			this.listener.start();
		}
	}

	public void stop()
	{
		if (this.listener != null)
		{
			this.listener.stop();
			this.listener = null;
		}
	}

	public static void onStartup()
	{
		NetworkService.getInstance().start();
	}
}
