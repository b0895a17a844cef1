/*
 * Schedules a device reboot at the next time matched by the reboot schedule in the current server
 * data. start registers listeners so that sync-job and NTP clock changes call reloadTimer.
 * reloadTimer computes the next date, stores it in pending, tells UI listeners and posts onTick.
 * onTick reboots unless a power service is active or the service started less than ten minutes
 * ago, then reloads a minute later. pause and resume toggle enabled and reload at once; stop
 * cancels posted runnables and unregisters.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPService;
import com.pelnoro.media_unit.utils.PLPowerService;
import com.pelnoro.media_unit.utils.Rebooter;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

public class PLRebootService
{
    private static final int MINIMUM_UPTIME = 10*60*1000; // 10 minutes

    private final String TAG = getClass().getSimpleName();
    private static PLRebootService instance = null;
    private boolean enabled = true;

    public OnChangedListeners<PLRebootService> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public static NTPDate pending;

    /**
     * When true, onTick reboots regardless of how long the service has been running.
     */
    public static boolean isIgnoringUptime = false;
    /**
     * elapsedRealtime value taken in start(), so uptime counts from that call rather than from
     * boot.
     */
    public long started = 0;
    public static PLRebootService getInstance() {
        if (instance == null)
        {
            instance  = new PLRebootService();
        }
        return instance;
    }

    public void start()
    {
        PLSyncJob.OnChangedListenersOnUI.add(onChangedListener);
        PLSyncJob.OnDataAvailableListenersOnUI.add(onChangedListener);
        NTPService.OnChangedListenersOnUI.add(onDateChangedListener);
        started = SystemClock.elapsedRealtime();

        // The first schedule is computed ten seconds after start.
        ThreadEx.runOnUIThread(reloadTimer, 10*1000);
    }

    private void onTick()
    {
        long uptime = SystemClock.elapsedRealtime() - started;

        if (PLPowerService.getInstance().isActive())
        {
            Log.d(TAG, "Not rebooting since a power service is active");
        }
        else if (isIgnoringUptime || uptime > MINIMUM_UPTIME)
        {
            Rebooter.go("Scheduled reboot");
            Log.d(TAG, String.format("Rebooting now since we have been up for long (%d seconds)", uptime / 1000));
        }
        else
        {
            Log.d(TAG, String.format("Not rebooting since we haven't been up for long (%d seconds)", uptime / 1000));
        }

        pending = null;
        ThreadEx.removeCallbacks(reloadTimer);
        // Waits 60 seconds because, while the clock is still inside the scheduled minute,
        // getNextTrue returns the current time itself. An immediate reload would then post another
        // tick about 5 seconds later.
        ThreadEx.runOnUIThread(reloadTimer, 60*1000);
    }

    private final OnChangedListener<PLSyncJob> onChangedListener = job -> reloadTimer();
    private final OnChangedListener<NTPService> onDateChangedListener = ntpService -> reloadTimer();

    private void reloadTimer()
    {
        NTPDate next = enabled ? getDateForReboot() : null;

        // don't reload if still the same
       if (next != null && pending != null && (Math.abs(next.getElapsedTime() - pending.getElapsedTime()) < 10000))
       {
           return;
       }

        // Both runnables are cancelled so at most one tick is pending; with next null (paused or
        // no schedule) nothing is reposted.
        ThreadEx.removeCallbacks(reloadTimer);
        ThreadEx.removeCallbacks(onTick);

        pending = next;

        OnChangedListenersOnUI.onChanged(this);

        if (pending != null)
        {
            // The delay is at least 5 seconds even if the date has already passed. getNextTrue
            // finds dates less than about seven days ahead, roughly 604 800 000 ms, which fits in
            // an int.
            int delay = (int)Math.max(5000, pending.getTime() - new Date().getTime());
            Log.d(TAG, String.format("Rebooting in %s", DateEx.getDifferenceString(delay)));

            ThreadEx.runOnUIThread(onTick, delay);
        }
    }

    private NTPDate getDateForReboot()
    {
        try
        {
            PLResponse data = ApplicationEx.getInstance().getData();
            if (data != null)
            {
                PLRebootSchedule reboot = data.reboot;

                if (reboot != null)
                {
                    // getNextTrue mutates its argument, so it gets a fresh object built from the
                    // NTP time.
                    DateComponents now = DateComponents.createFrom(NTPDate.now());
                    DateComponents next = reboot.getNextTrue(now);
                    if (next != null) return NTPDate.create(next.toDate());
                }
            }
        } catch (Exception e)
        {
            // Any failure reading the data or the schedule yields null, so no reboot is scheduled.
            e.printStackTrace();
        }

        return null;
    }

    private final Runnable onTick = this::onTick;
    private final Runnable reloadTimer = this::reloadTimer;

    public void stop()
    {
        pending = null;

        ThreadEx.removeCallbacks(onTick);
        ThreadEx.removeCallbacks(reloadTimer);

        PLSyncJob.OnChangedListenersOnUI.remove(onChangedListener);
        PLSyncJob.OnDataAvailableListenersOnUI.remove(onChangedListener);
        NTPService.OnChangedListenersOnUI.remove(onDateChangedListener);
    }

    public boolean isPaused()
    {
        return !enabled;
    }

    public void pause()
    {
        enabled = false;
        reloadTimer();
    }

    public void resume()
    {
        enabled = true;
        reloadTimer();
    }

    public static void onStartup()
    {
        getInstance().start();
    }

    public boolean isActive() {
        return false;
    }
}
