/*
 * Supplies the PLIntervalService base class with the values for periodic app reloads. These are
 * the application start time as offset, the reload interval from the current PLResponse and a
 * ten-minute minimum uptime; the event calls Reloader.go.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.Reloader;

public class PLReloadIntervalService extends PLIntervalService<PLReloadIntervalService>
{
    private static PLReloadIntervalService instance = null;

    @Override
    protected long getOffset()
    {
        return ApplicationEx.getInstance().getStarted().getElapsedTime();
    }

    public static PLReloadIntervalService getInstance()
    {
        if (instance == null)
        {
            instance = new PLReloadIntervalService();
        }
        return instance;
    }

    @Override
    protected int getInterval()
    {
        try
        {
            PLResponse data = PLResponse.getInstance();
            return data.getReloadInterval();
        } catch (Exception e)
        {
            // Any failure getting the response or its interval yields 0.
            return 0;
        }
    }

    @Override
    protected int getMinimumUptime()
    {
        return 10 * 60 * 1000; // 10 minutes
    }

    public static void onStartup()
    {
        getInstance().start();
    }

    @Override
    protected void onEvent()
    {
        Reloader.go("Scheduled reload");
    }
}
