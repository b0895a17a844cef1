/*
 * Samples the shared byte counters in WebStatistics on a 30-second timer and publishes a new
 * NetStatistics only when traffic has moved past threshold. start schedules onTick, which builds a
 * fresh snapshot and compares it with the stored statistics. On a large enough change, onTick
 * stores the snapshot on the instance and in the static lastKnownStatistics, then notifies both
 * listener sets; stop cancels the timer.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.WebStatistics;

import java.util.concurrent.TimeUnit;

public class WebStatisticsListener implements OnStatListener {
    private final String TAG = com.pelnoro.media_unit.objects.WebStatisticsListener.class.getSimpleName();

    public OnChangedListeners<WebStatisticsListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public OnChangedListeners<WebStatisticsListener> OnChangedListeners = new OnChangedListeners<>(false);

    public NetStatistics statistics;
    /**
     * Each delta is compared with strictly greater-than, so at 0 any positive delta publishes.
     */
    public long threshold;

    public static NetStatistics lastKnownStatistics;

    private final int TIMER_INITIAL = 0;
    private final int TIMER_INTERVAL = 30000;

    private ThreadEx.ScheduledRunnable timer;

    public static NetStatistics getStatistics() {

        NetStatistics statistics = new NetStatistics();

        statistics.receivedBytes = WebStatistics.downloadedBytes;
        statistics.transmittedBytes = WebStatistics.uploadedBytes;

        return statistics;

    }

    private void onTick() {
        // The baseline passed in is the last published sample, since statistics is only replaced
        // inside the branch below.
        NetStatistics newStatistic = NetStatistics.create(getStatistics(), statistics);
        if (newStatistic == null) return;
        if (newStatistic.receivedDelta > threshold
                || newStatistic.transmittedDelta > threshold) {

            statistics = newStatistic;
            lastKnownStatistics = newStatistic;

            OnChangedListeners.onChanged(this);
            OnChangedListenersOnUI.onChanged(this);

        }
    }

    @Override
    public void start() {
        // Guards against a second schedule, so repeated start calls keep one timer.
        if (timer != null) return;
        timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(),
                TIMER_INITIAL, TIMER_INTERVAL, TimeUnit.MILLISECONDS, WebStatisticsListener.class.getName());
    }

    @Override
    public void stop() {
        if (timer == null) return;
        timer.cancel();
        timer = null;
    }

}
