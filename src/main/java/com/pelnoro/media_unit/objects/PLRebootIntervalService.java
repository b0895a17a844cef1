/*
 * A singleton interval service whose event calls Rebooter.go with the reason "Scheduled reboot".
 * The interval is read from the current PLResponse, and the minimum uptime is fixed at 600000.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.Rebooter;

public class PLRebootIntervalService extends PLIntervalService<PLRebootIntervalService>
{
	private static PLRebootIntervalService instance;
	public static PLRebootIntervalService getInstance()
	{
		if (instance == null)
			instance = new PLRebootIntervalService();
		
		return instance;
	}
	
	@Override
	protected int getInterval()
	{
		try
		{
			// Any failure, including when no response is loaded yet, gives 0.
			return PLResponse.getInstance().getRebootInterval();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public static void onStartup()
	{
		getInstance().start();
	}
	
	@Override
	protected void onEvent()
	{
		Rebooter.go("Scheduled reboot");
	}

	@Override
	protected int getMinimumUptime()
	{
		return 600000;
	}
}
