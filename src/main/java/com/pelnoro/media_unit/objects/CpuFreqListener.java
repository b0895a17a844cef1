/*
 * Reports the current CPU frequency in MHz. Once started, a task on FileEx's write executor runs
 * every 10 seconds, reads each core's current scaling frequency from sysfs, and passes the highest
 * to onValue. onValue updates value and the static lastKnownValue and notifies both listener
 * collections when the change meets the threshold. isSupported and getMax read cpu0's
 * maximum-frequency file and keep their answers in static fields for the life of the process.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.RuntimeUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CpuFreqListener implements OnStatListener {

    private static final int TIMEOUT_INITIAL = 0;
    private static final int TIMEOUT_INTERVAL = 10000;

    private static Boolean supported;
    public long value = 0;
    /**
     * Smallest change in MHz that triggers a notification; with 1, any different non-zero reading
     * notifies.
     */
    public long threshold = 1;
    public OnChangedListeners<CpuFreqListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public OnChangedListeners<CpuFreqListener> OnChangedListeners = new OnChangedListeners<>(false);
    private ThreadEx.ScheduledRunnable timer;
    public static long lastKnownValue = 0;
    private static long max;

    private void onValue(long value) {
        // A zero reading is ignored. Example: with value 1200, a new reading of 1200 changes
        // nothing, while 1512 is stored and both listener collections fire.
        if (value != 0 && Math.abs(this.value - value) >= this.threshold) {
            this.value = value;
            CpuFreqListener.lastKnownValue = value;
            this.OnChangedListeners.onChanged(this);
            this.OnChangedListenersOnUI.onChanged(this);
        }
    }

    private void onTick() {
        long value;
        long maxValue = 0;
        // At least one core is read, even when the processor count comes back as zero or less.
        int coresCount = Math.max(1, RuntimeUtils.availableProcessors());


        for (int i = 0; i < coresCount; i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
            // The sysfs files report kHz, so 1512000 becomes 1512 MHz.
            value = FileEx.readLong(file) / 1000;

            if (value > maxValue) {
                maxValue = value;
            }
        }

        this.onValue(maxValue);
    }

    public static boolean isSupported() {
        // Sony units are never supported, and this check runs before the cached answer is
        // consulted.
        if (UnitTypeConstants.isSony()) {
            return false;
        }

        if (supported == null) {
            Boolean supported = false;

            try {
                supported = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").canRead();
            } catch (Exception e) {

            }

            CpuFreqListener.supported = supported;
        }

        return supported;
    }

    @Override
    public void start() {
        if (!CpuFreqListener.isSupported()) {
            return;
        }

        // Repeated start calls keep the existing timer.
        if (timer == null) {
            timer = ThreadEx.scheduleWithFixedDelay(
                    this::onTick,
                    FileEx.getWriteExecutor(),
                    CpuFreqListener.TIMEOUT_INITIAL,
                    CpuFreqListener.TIMEOUT_INTERVAL,
                    TimeUnit.MILLISECONDS,
                    CpuFreqListener.class.getName()
            );
        }
    }

    @Override
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    public static long getMax() {
        if (max == 0) {
            max = FileEx.readLong(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))/1000;

            // Remember an unreadable maximum so the file is not read again
            if (max == 0) {
                max = -1;
            }
        }

        // Callers get 0 when the maximum could not be read.
        return Math.max(0, max);
    }

}
