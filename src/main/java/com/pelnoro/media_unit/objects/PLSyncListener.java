package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnReadyListener;

public class PLSyncListener implements OnStatListener {
    /**
     * Static and shared by all instances. It is null until the first tick, so that first result
     * always notifies.
     */
    public static Boolean state;
    public boolean running = false;
    /**
     * Five minutes in milliseconds, 300000.
     */
    public long threshold = 5 * 60 * 1000;
    public OnChangedListeners<PLSyncListener> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<PLSyncListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    @Override
    public void start() {
        // Guards against adding the callback twice.
        if (running)
            return;

        running = true;
        PLSyncJob.OnSyncListeners.add(onReadyListener);
    }

    @Override
    public void stop() {
        if (!running)
            return;

        PLSyncJob.OnSyncListeners.remove(onReadyListener);
        running = false;
    }

    private OnReadyListener<PLSyncJob> onReadyListener = new OnReadyListener<PLSyncJob>() {
        @Override
        public void onReady(PLSyncJob j) {
            onTick();
        }
    };

    private void onTick() {
        // Without a recorded response, 0 is subtracted, so the raw current elapsed time is
        // compared with the threshold.
        long elapsed = NTPDate.now().getElapsedTime() - ((PLSyncJob.lastResponseDate != null)
                ? PLSyncJob.lastResponseDate.getElapsedTime()
                : 0);

        onState(elapsed < threshold);
    }

    private void onState(boolean state_) {
        // Listeners are notified only when the state flips, or on the very first result.
        if (state != null && state_ == state)
            return;

        state = state_;

        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
    }
}
