/*
 * Periodically checks whether the unit looks offline and, if so, asks PLSystemAPI to reboot it.
 * Offline means no network connection, or a last sync response older than twice the check
 * interval. A single lazily created instance is started by onStartup. The interval comes from the
 * server response and falls back to the minimum uptime.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLSystemAPI;

public class PLOfflineWatchDogService extends PLIntervalService<PLOfflineWatchDogService>
{
    private static final String TAG = PLOfflineWatchDogService.class.getSimpleName();
    private static PLOfflineWatchDogService instance;

    public static void onStartup()
    {
        getInstance().start();
    }

    public static PLOfflineWatchDogService getInstance()
    {
        if (instance == null)
        {
            instance = new PLOfflineWatchDogService();
        }

        return instance;
    }

    /**
     * Time since the last sync response in NTP elapsed time. Before any response it uses
     * ApplicationEx.elapsedRealtime instead.
     */
    private long getAge()
    {
        if (PLSyncJob.lastResponseDate != null)
        {
            return NTPDate.now().getElapsedTime() - PLSyncJob.lastResponseDate.getElapsedTime();
        }
        else
        {
            return ApplicationEx.elapsedRealtime();
        }
    }

    private boolean isOffline()
    {
        Log.d(TAG, "Age: " + String.valueOf(this.getAge()));

        if (!NetworkListener.isConnected())
        {
            return true;
        }

        // Example: with an interval of 600000, an age above 1200000 counts as offline.
        if (this.getAge() > this.getInterval() * 2L)
        {
            return true;
        }

        return false;
    }

    @Override
    protected void onEvent()
    {
        if (this.isOffline())
        {
            PLSystemAPI.reboot("Offline state");
        }
    }

    @Override
    protected int getInterval()
    {
        try
        {
            // If the response is unavailable and throws, the interval falls back to
            // getMinimumUptime, which is 600000.
            return PLResponse.getInstance(false).getOfflineInterval();
        }
        catch (Exception e)
        {
            return this.getMinimumUptime();
        }
    }

    @Override
    protected boolean shouldReset()
    {
        // The timer resets only while the unit looks online.
        return !this.isOffline();
    }

    @Override
    protected void reloadTimer()
    {
        this.action = "offline-check";

        super.reloadTimer();
    }

    @Override
    protected int getMinimumUptime()
    {
        return 600000;
    }
}
