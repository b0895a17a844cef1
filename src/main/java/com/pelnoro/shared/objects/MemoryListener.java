/*
 * Polls memory on FileEx's write executor every interval milliseconds. When the device or heap
 * available memory has moved by at least threshold bytes since the last stored snapshot, it stores
 * new snapshots and notifies two listener sets, the second built with the flag true for the UI.
 * start creates the single timer and stop cancels it.
 */
package com.pelnoro.shared.objects;

import android.app.ActivityManager;

import com.pelnoro.media_unit.interfaces.OnStatListener;

import java.util.concurrent.TimeUnit;

public class MemoryListener implements OnStatListener
{
    private static final int TIMEOUT_INITIAL = 0;
    private static final int TIMEOUT_INTERVAL = 10000;
    public OnChangedListeners<MemoryListener> onChangedListeners = new OnChangedListeners<>(false);
    public OnChangedListeners<MemoryListener> onChangedListenersOnUI = new OnChangedListeners<>(true);
    /**
     * Bytes of change in availMem needed to notify; the default of 1 reports any change.
     */
    public long threshold = 1;
    public SysUtils.MemInfo heapInfo;
    public SysUtils.MemInfo memoryInfo;
    /**
     * Read only when start creates the timer, so a new value takes effect after stop and then
     * start.
     */
    public int interval = TIMEOUT_INTERVAL;
    private ThreadEx.ScheduledRunnable timer;

    @Override
    public void start()
    {
        if (timer == null)
        {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), TIMEOUT_INITIAL, interval, TimeUnit.MILLISECONDS, MemoryListener.class.getName());
        }
    }

    private void onTick()
    {
        ActivityManager.MemoryInfo heapInfo = SysUtils.getMemoryHeapInfo();
        ActivityManager.MemoryInfo memoryInfo = SysUtils.getMemoryInfo();
        // The first tick always notifies because memoryInfo is still null; later ticks compare
        // against the stored snapshots, not against the previous tick.
        if (MemoryListener.this.memoryInfo == null || Math.abs(MemoryListener.this.memoryInfo.availMem - memoryInfo.availMem) >= threshold || Math.abs(MemoryListener.this.heapInfo.availMem - heapInfo.availMem) >= threshold)
        {
            // move memoryInfo to global
            MemoryListener.this.heapInfo = new SysUtils.MemInfo(heapInfo);
            MemoryListener.this.memoryInfo = new SysUtils.MemInfo(memoryInfo);
            onChangedListeners.onChanged(MemoryListener.this);
            onChangedListenersOnUI.onChanged(MemoryListener.this);
        }
    }

    @Override
    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
