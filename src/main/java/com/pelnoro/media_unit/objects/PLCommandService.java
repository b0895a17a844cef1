package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

/**
 * Polls the remote commands back to back: each finished command job schedules the next one after
 * the command interval.
 */
public class PLCommandService {

    private static final String TAG = PLCommandService.class.getSimpleName();
    private static Runnable runner = null;

    public static void start() {
        // runner stays set from scheduling until the job is ready, so repeated calls never stack
        // timers.
        if (runner == null) {
            runner = () -> {
                Log.d(TAG, "CommandJob starting");
                PLCommandJob job = new PLCommandJob();
                job.OnBusyListenersOnUI.add(new OnReadyListener<PLCommandJob>() {
                    @Override
                    public void onReady(PLCommandJob object) {
                        runner = null;
                        start();
                    }
                });
                job.go();
            };
            ThreadEx.runOnUIThread(runner, getDelay());
        }
    }

    /**
     * The options commandInt (s) or commandInterval, else the sync interval, else the
     * CommandsInterval resource, clamped like the report interval.
     */
    public static int getDelay() {
        int interval = ApplicationEx.getInstance().getResources().getInteger(R.integer.CommandsInterval);

        PLResponse data = ApplicationEx.getInstance().getData();
        if (data != null && data.getCommandInterval() > 0) {
            interval = data.getCommandInterval();
        }

        return Math.max(PLReportService.INTERVAL_MIN, Math.min(PLReportService.INTERVAL_MAX, interval));
    }
}
