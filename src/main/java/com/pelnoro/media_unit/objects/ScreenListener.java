/*
 * Polls on the UI thread about once a second for a state where uptime exceeds 30 seconds,
 * PLSystemAPI.isDPMS() is true and the PLDpmsService instance is not active. When that state is
 * seen, it is checked again six seconds later, and the device is rebooted if it still holds. start
 * or onStartup posts the first tick, and each tick posts the next, so polling goes on for the life
 * of the process.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ThreadEx;

public class ScreenListener
{
    private final static int TICK_TIMEOUT = 1000;

    private static ScreenListener instance;
    /**
     * Kept in a field so that removeCallbacks receives the same Runnable object that was posted.
     */
    private Runnable onTick = this::onTick;
    private final static int MIN_UPTIME = 30000;

    public static ScreenListener getInstance()
    {
        if (instance == null)
        {
            instance = new ScreenListener();
        }
        return instance;
    }

    private final static int TICK_DELAY = 6000;

    public void start()
    {
        ThreadEx.runOnUIThread(onTick, TICK_TIMEOUT);
    }

    private boolean isTurningOnScreen()
    {
        // elapsedRealtime counts from boot, so no reboot can be triggered in the first 30000 ms.
        return SystemClock.elapsedRealtime() > MIN_UPTIME && PLSystemAPI.isDPMS() && !PLDpmsService.getInstance().isActive();
    }

    public void onTick()
    {
        Log.d(getClass().getName(), String.format("onTick : %s : %s : %s", (SystemClock.elapsedRealtime() > MIN_UPTIME), (PLSystemAPI.isDPMS()), (!PLDpmsService.getInstance().isActive())));
        // Drops any other pending tick first, so calling start twice cannot leave two polling
        // chains running.
        ThreadEx.removeCallbacks(onTick);
        if (isTurningOnScreen())
        {
            Log.d(getClass().getName(), "Detected external wake up event, rebooting soon");
            // No tick is queued while this 6000 ms confirmation waits, so polling pauses here. It
            // resumes after the check, whether or not a reboot was requested.
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run()
                {
                    if (isTurningOnScreen())
                    {
                        Log.d(getClass().getName(), "Detected external wake up event");
                        PLSystemAPI.reboot("External wake up event");
                    }
                    ThreadEx.runOnUIThread(onTick, TICK_TIMEOUT);
                }
            }, TICK_DELAY);
        }
        else
        {
            ThreadEx.runOnUIThread(onTick, TICK_TIMEOUT);
        }
    }

    public static void onStartup()
    {
        getInstance().start();
    }

}
