/*
 * Samples network byte counters on a timer and notifies listeners when traffic has changed enough.
 * On units with a network stats manager, a sample is read through PLSystemAPI and two data files;
 * on older units it comes from the eth0 and wlan0 sysfs counters. onTick turns each sample into
 * deltas against the stored statistics via NetStatistics.create. It then fires both listener sets,
 * plain and UI, on every later tick on stats-manager units, or elsewhere only when a Threshold is
 * crossed. start must be called to schedule ticks on the file write executor; stop cancels them.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.FileIncreasingValue;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class NetStatisticsListener implements OnStatListener {

    private static final String TAG = NetStatisticsListener.class.getSimpleName();
    private static final int TIMEOUT_INTERVAL = 30000;
    private static final int TIMEOUT_STARTUP = 10000;
    private static final int TIMEOUT_INITIAL = 0;
    /**
     * Static copy of the last published statistics, shared by all instances.
     */
    public static NetStatistics lastKnownStatistics;
    public NetStatistics statistics;

    public OnChangedListeners<NetStatisticsListener> OnChangedListenersOnUI;
    public OnChangedListeners<NetStatisticsListener> OnChangedListeners;

    public Threshold threshold;

    private ThreadEx.ScheduledRunnable timer;
    public int interval;

    public NetStatisticsListener() {
        interval = TIMEOUT_INTERVAL;
        threshold = Threshold.DEFAULT;

        OnChangedListenersOnUI = new OnChangedListeners<>(true);
        OnChangedListeners = new OnChangedListeners<>(false);
    }

    public static Executor getExecutor() {
        return FileEx.getWriteExecutor();
    }

    private static boolean isFileSupported() {
        // Android O and later never use the sysfs files. Older systems need at least one of the
        // four counters to be readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }

        return new File("/sys/class/net/eth0/statistics/rx_bytes").canRead() ||
                new File("/sys/class/net/eth0/statistics/tx_bytes").canRead() ||
                new File("/sys/class/net/wlan0/statistics/rx_bytes").canRead() ||
                new File("/sys/class/net/wlan0/statistics/tx_bytes").canRead();
    }

    private static boolean hasNetworkStatsManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        // These unit types fall back to the sysfs files even on Android 7 or later.
        switch (UnitTypeConstants.getUnitType()) {
            case VOXICON_GEN2:
            case RK3288_BOX_ANDROID7:
            case RK3288_BOX_ANDROID7_RTL8821CS:
                return false;
        }

        return true;
    }

    public static NetStatistics getStatistics() {
        if (hasNetworkStatsManager()) {
            try {
                // The call is made first, then both counters are read from netstat_rx.dat and
                // netstat_tx.dat. Any exception ends in null.
                PLSystemAPI.getNetworkUsage();
                NetStatistics statistics = new NetStatistics();
                statistics.receivedBytes = FileEx.readLong(PLStorage.getFile(PLStorageFolderConstants.DATA, "netstat_rx.dat"));
                statistics.transmittedBytes = FileEx.readLong(PLStorage.getFile(PLStorageFolderConstants.DATA, "netstat_tx.dat"));

                Log.d(TAG, "Net statistics : " + statistics.receivedBytes + "/" + statistics.transmittedBytes);

                return statistics;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (isFileSupported()) {
            try {
                // ETH and WLAN samples are added together. An interface that fails contributes
                // nothing, and null comes back only when both fail.
                return NetStatistics.sum(
                        getStatistics(NetStatisticsInterface.ETH),
                        getStatistics(NetStatisticsInterface.WLAN)
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    private static NetStatistics getStatistics(NetStatisticsInterface unit) {
        if (hasNetworkStatsManager())
            return null;
        else if (isFileSupported()) {
            try {
                NetStatistics statistics = new NetStatistics();

                // For ETH the raw value comes from /sys/class/net/eth0/statistics/rx_bytes and is
                // passed to FileIncreasingValue under the key net_eth_rx_bytes.
                statistics.receivedBytes = FileIncreasingValue.getValue(String.format("net_%s_rx_bytes", unit.name().toLowerCase())
                        , FileEx.readULong(new File(String.format("/sys/class/net/%s0/statistics/rx_bytes", unit.name().toLowerCase()))));
                statistics.transmittedBytes = FileIncreasingValue.getValue(String.format("net_%s_tx_bytes", unit.name().toLowerCase())
                        , FileEx.readULong(new File(String.format("/sys/class/net/%s0/statistics/tx_bytes", unit.name().toLowerCase()))));

                return statistics;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    public static void reset() {
        reset(NetStatisticsInterface.ETH);
        reset(NetStatisticsInterface.WLAN);
    }

    public static void reset(NetStatisticsInterface iface) {
        // These keys must match the ones built in getStatistics(unit), for example
        // net_wlan_tx_bytes.
        FileIncreasingValue.clearValue(String.format("net_%s_rx_bytes", iface.name().toLowerCase()));
        FileIncreasingValue.clearValue(String.format("net_%s_tx_bytes", iface.name().toLowerCase()));
    }

    private void onTick() {
        try {
            // Deltas are measured against this.statistics, which only moves when an update is
            // published. Small changes therefore add up across ticks until they cross a threshold.
            NetStatistics staistics = NetStatistics.create(
                    getStatistics(),
                    this.statistics
            );

            // The first sample is stored as the baseline without notifying listeners.
            if (this.statistics == null)
                this.statistics = staistics;
            else if (staistics != null && hasNetworkStatsManager()) {
                //updates always on units when network stats manager is present
                this.statistics = staistics;
                lastKnownStatistics = this.statistics;

                OnChangedListeners.onChanged(this);
                OnChangedListenersOnUI.onChanged(this);
            } else if (staistics != null && (
                    staistics.timeDelta > threshold.time ||
                            staistics.receivedDelta > threshold.size ||
                            staistics.transmittedDelta > threshold.size ||
                            Math.abs(staistics.transmittedSpeedDelta) > threshold.speed ||
                            Math.abs(staistics.receivedSpeedDelta) > threshold.speed
            )) {
                // With the default Threshold this is reached once more than 10 minutes have passed
                // since the last published sample, more than 100 KB moved either way, or either
                // speed changed by over 5 KB/s. For example, with 30 s ticks and little traffic,
                // about the 21st tick gives a time delta near 630,000 ms and publishes.
                this.statistics = staistics;
                lastKnownStatistics = this.statistics;

                OnChangedListeners.onChanged(this);
                OnChangedListenersOnUI.onChanged(this);
            }
        } catch (Exception ex) {
            // Failures are only printed, so a bad sample costs one tick and the timer keeps
            // running.
            ex.printStackTrace();
        }
    }

    @Override
    public void start() {
        // && binds tighter than ||, so a timer is created only when none exists and at least one
        // counter source is available.
        if (isFileSupported() && timer == null || hasNetworkStatsManager() && timer == null) {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick, getExecutor(),
                    getTimeoutInitial(), interval, TimeUnit.MILLISECONDS, NetStatisticsListener.class.getName());
        }
    }

    private int getTimeoutInitial() {
        long elapsed = SystemClock.elapsedRealtime();

        // Delays the first tick until 10 s of uptime: at 4,000 ms elapsed the delay is 6,000 ms,
        // and later starts tick at once.
        if (elapsed < TIMEOUT_STARTUP) {
            return (int) Math.max(0, TIMEOUT_STARTUP - elapsed);
        }

        return TIMEOUT_INITIAL;
    }

    @Override
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private enum NetStatisticsInterface {
        ETH,
        WLAN
    }

    public static class Threshold {

        /**
         * Arguments are size, speed, time: 102,400 bytes, 5,120 bytes per second and 600,000 ms.
         */
        public static Threshold DEFAULT = new Threshold(100 * 1024, 5 * 1024, 10 * 60 * 1000);

        /**
         * bytes
         */
        public long size;


        /**
         * milli seconds
         */
        public long time;

        /**
         * bytes per seconds
         */
        public long speed;

        public Threshold(long size, long speed, long time) {
            this.size = size;
            this.time = time;
            this.speed = speed;
        }
    }
}
