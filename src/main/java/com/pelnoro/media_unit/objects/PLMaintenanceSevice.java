/*
 * Schedules storage maintenance about once a day: start posts a tick on the UI thread after a
 * delay, each tick runs a PLMaintenanceJob, and the job's ready callback schedules the next tick.
 * pending publishes when the next run is due.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

public class PLMaintenanceSevice {

    private static PLMaintenanceSevice instance = null;

    private static final int MINIMUM_DELAY = 1000 * 60 * 60 * 24;
    public static NTPDate pending = null;

    public static PLMaintenanceSevice getInstance() {
        if (instance == null) {
            instance = new PLMaintenanceSevice();
        }
        return (instance);
    }

    private Runnable onTick = () -> onTick();

    public void start() {
        reloadTimer();
    }

    private void reloadTimer() {
        // The time until the next day begins is at most a day, so the 24-hour minimum usually
        // wins; at 23:00 the hour left is raised to 24 hours.
        long delay = getDelay();
        PLMaintenanceSevice.pending = NTPDate.createFromFuture(delay);
        // Removing first keeps a single tick pending when start is called again.
        ThreadEx.removeCallbacks(onTick);
        ThreadEx.runOnUIThread(onTick, delay);
    }

    private long getDelay() {
        Date now = new Date();
        return Math.max(MINIMUM_DELAY, DateEx.getDateAtBeginningOfNextDay(now).getTime() - now.getTime());
    }

    private void onTick() {
        PLMaintenanceJob job = new PLMaintenanceJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<PLMaintenanceJob>() {
            @Override
            public void onReady(PLMaintenanceJob obj) {
                reloadTimer();
            }
        });
        job.go();
    }
}
