/*
 * Polls a WebCache on the file write executor, with no initial delay and then every 10000 ms. It
 * publishes the cache's stats and memory info to both listener lists only when either value has
 * changed since the previous poll. The timer field tracks whether polling is active.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.objects.StorageListener;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

public class WebCacheListener implements OnStatListener {
    private static final int TIMEOUT_INITIAL = 0;
    private static final int TIMEOUT_INTERVAL = 10000;
    private WebCache cache;
    public int interval;
    public WebCache.WebCacheMemInfo memInfo;
    public OnChangedListeners<WebCacheListener> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<WebCacheListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public WebCacheStats stats;
    private ThreadEx.ScheduledRunnable timer;

    public WebCacheListener(WebCache cache) {
        this.cache = cache;
    }

    @Override
    public void start() {
        // Schedules only when no timer exists, so repeated start calls do not stack. The
        // StorageListener class name is passed as the task's name.
        if (this.timer == null) {
            this.timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), TIMEOUT_INITIAL, TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS, StorageListener.class.getName());
        }
    }

    @Override
    public void stop() {
        // Cancels the timer and clears the field so that a later start can schedule again.
        ThreadEx.ScheduledRunnable scheduledRunnable = this.timer;
        if (scheduledRunnable != null) {
            scheduledRunnable.cancel();
            this.timer = null;
        }
    }

    public void onTick() {
        WebCache webCache = this.cache;
        if (webCache != null) {
            WebCacheStats stats = webCache.getStats();
            WebCache.WebCacheMemInfo memInfo = this.cache.getMemInfo();
            // The first tick always notifies, because the stored stats start null and a single
            // null compares unequal. The fields are updated before the listeners fire, so
            // listeners read the new values from this object.
            if (!WebCacheStats.equals(stats, this.stats) || !WebCache.WebCacheMemInfo.equals(memInfo, this.memInfo)) {
                this.stats = stats;
                this.memInfo = memInfo;
                this.OnChangedListeners.onChanged(this);
                this.OnChangedListenersOnUI.onChanged(this);
            }
        }
    }
}
