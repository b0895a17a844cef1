/*
 * Once started, notifies two listener sets every minute, passing itself as the changed object;
 * start and stop manage the single scheduled task.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

public class PowerListener implements OnStatListener 
{
    /**
     * Non-null only while started, so it also serves as the running flag.
     */
    private ThreadEx.ScheduledRunnable scheduledRunnable;
    public OnChangedListeners<PowerListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public OnChangedListeners<PowerListener> OnChangedListeners = new OnChangedListeners<>(false);

    @Override
    public void start() {
        if (scheduledRunnable == null) {
            // Repeated calls to start leave the existing task in place instead of scheduling a
            // second one.
            scheduledRunnable = ThreadEx.scheduleWithFixedDelay(() -> {
                OnChangedListeners.onChanged(PowerListener.this);
                OnChangedListenersOnUI.onChanged(PowerListener.this);
            }, 1, 1, TimeUnit.MINUTES, "powerListener");
        }
    }

    @Override
    public void stop() {
        if (scheduledRunnable != null) {
            scheduledRunnable.cancel();
            // Cleared so that a later start schedules a new task.
            scheduledRunnable = null;
        }
    }
}
