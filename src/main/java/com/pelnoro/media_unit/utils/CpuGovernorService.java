/*
 * Switches the CPU governor between CpuGovernorConstants.getMin() and getMax(), and in balanced
 * mode also sets how many cores stay online. onStartup hooks into PLScreenView: the first RUNNING
 * playback state calls run(), and every layer tick asks for a short speed-up. Speed-up windows are
 * handled on the SpeedUps executor, and a temperature listener set up by run() also switches the
 * governor. Every change goes through setActiveGovernor, which shares activeGovernor and
 * maxGovernorTimeSpan.
 */
package com.pelnoro.media_unit.utils;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.pelnoro.media_unit.enums.CpuGovernorConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnPlaybackChangeListener;
import com.pelnoro.media_unit.interfaces.OnScreenListener;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.TemperatureListener;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

public class CpuGovernorService {

    private final static String TAG = CpuGovernorService.class.getSimpleName();

    /**
     * Lead time in milliseconds before a window opens, purge grace period, and length of each
     * tick-requested speed-up.
     */
    private static final int GOVERNOR_LATENCY = 500;
    /**
     * Temperature hysteresis: at or above 90 the governor drops to min, at or below 75 it returns
     * to max, and in between it is kept.
     */
    private static final int PERFORMANCE_TEMPERATURE = 75;
    private static final int THROTTLING_TEMPERATURE = 90;

    private static CpuGovernorService instance;
    private static Boolean supported;

    private CpuGovernorConstants activeGovernor;
    /**
     * Records the periods spent on the max governor so their share of the last 10000 ms can be
     * measured.
     */
    private TimeSpan maxGovernorTimeSpan = new TimeSpan(10 * 1000);

    /**
     * Set on the first run() call and never cleared, so run() does its work at most once for this
     * instance.
     */
    private boolean running;

    private final SpeedUps speedUps = new SpeedUps();

    public int getMaxGovernorPercentage() {
        return maxGovernorTimeSpan.getPercentage();
    }

    /**
     * Ignored unless the configured governor is balanced; otherwise delay and duration in
     * milliseconds become a window in SpeedUps.
     */
    public void speedUp(int delay, int duration) {
        if (isBalanced()) {
            speedUps.enqueue(delay, duration);
        }
    }

    public void speedUp(int duration) {
        speedUp(0, duration);
    }

    /**
     * Holds speed-up windows as elapsedRealtime start and end pairs and re-evaluates the governor
     * on its single-thread executor.
     */
    private class SpeedUps {

        private final Set<Pair<Long, Long>> items = new HashSet<>();
        private final Executor executor = ExecutorsEx.newSingleThreadExecutor();

        public Executor getExecutor() {
            return executor;
        }

        public void enqueue(final int delay, final int duration) {
            // The clock is read on the caller's thread, so the window is measured from the
            // request, not from when the executor reaches the task.
            final long clock = SystemClock.elapsedRealtime();

            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Speed up in " + delay + " for " + duration + " ms");
                    items.add(Pair.create(clock + delay, clock + delay + duration));
                    // Two ticks are handed over, one before the window opens and one after it
                    // ends; with delay 0 and duration 500 the values are max(1, -500) = 1 and
                    // max(1, 2000) = 2000.
                    ThreadEx.runOnExecutor(getExecutor(), onTick, Math.max(1, delay - GOVERNOR_LATENCY));
                    ThreadEx.runOnExecutor(getExecutor(), onTick, Math.max(1, delay + duration + GOVERNOR_LATENCY * 3));
                }
            });
        }

        private final Runnable onTick = new Runnable() {

            @Override
            public void run() {

                // Speedups
                if (getActive() != null) {
                    // Any active window selects max and none selects min; setActiveGovernor may
                    // still turn max into min.
                    setActiveGovernor(CpuGovernorConstants.getMax());
                } else {
                    setActiveGovernor(CpuGovernorConstants.getMin());
                }

                // Purge
                if (items.size() > 10) {
                    // Expired windows are swept only once more than ten are held, not on every
                    // tick.
                    purge();
                }

            }
        };

        public boolean isActive() {
            return getActive() != null;
        }

        /**
         * Returns the first window whose span, widened by 500 ms at the start, contains now; a
         * window from 10000 to 10500 is active for clocks 9501 to 10499.
         */
        public Pair<Long, Long> getActive() {
            long clock = SystemClock.elapsedRealtime();
            for (Pair<Long, Long> i: items) {
                if (i.first - GOVERNOR_LATENCY < clock && i.second > clock) {
                    return i;
                }
            }
            return null;
        }

        public void purge() {
            long clock = SystemClock.elapsedRealtime();
            for (Iterator<Pair<Long, Long>> i = items.iterator(); i.hasNext();) {
                if (i.next().second + GOVERNOR_LATENCY < clock) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Sliding window of start and end pairs in elapsedRealtime milliseconds; an end of 0 marks a
     * period still running.
     */
    private static class TimeSpan {
        public long interval;
        public List<Pair<Long, Long>> times;

        public TimeSpan(long interval) {
            this.interval = interval;
            times = new ArrayList<>();
        }

        public void endCurrent() {
            if (!ListsEx.isEmpty(times)) {
                times.set(times.size() - 1, Pair.create(times.get(times.size() - 1).first, SystemClock.elapsedRealtime()));
            }
        }

        public void add() {
            times.add(Pair.create(SystemClock.elapsedRealtime(), 0L));
        }

        /**
         * Clips each kept period to the last interval and sums the lengths; with interval 10000
         * and one period from now-3000 to now-1000, the total is 2000 and the result 20.
         */
        public int getPercentage() {
            long clock = SystemClock.elapsedRealtime();
            final long startClock = clock - interval;
            ListsEx.removeIf(times, new Predicate<Pair<Long, Long>>() {
                @Override
                public boolean apply(Pair<Long, Long> item) {
                    // Entries are dropped once they ended before the window; open entries (end 0)
                    // are kept.
                    return item.second != 0L && item.second < startClock;
                }
            });
            long total = 0;
            for (int i = 0; i < times.size(); i++) {
                Pair<Long, Long> cur = times.get(i);
                long start = Math.max(startClock, cur.first);
                long end = NumberUtils.trimToNumber(cur.second, clock);
                total += (end - start);
            }

            return (int) Math.min(100f, (total / (float) interval) * 100);
        }
    }

    public static CpuGovernorService getInstance() {
        if (instance == null) {
            instance = new CpuGovernorService();
        }
        return instance;
    }

    /**
     * Removes itself on the first RUNNING state, so run() is triggered from that first transition
     * only.
     */
    private static final OnPlaybackChangeListener onPlaybackChangeListener = new OnPlaybackChangeListener() {
        @Override
        public void onStateChanged(PLPlaybackState state) {

            if (state == PLPlaybackState.RUNNING) {

                PLScreenView.getInstance().OnPlaybackChangeListeners.remove(onPlaybackChangeListener);
                CpuGovernorService.getInstance().run();

            }

        }
    };

    /**
     * Each layer tick asks for a 500 ms speed-up starting now; outside balanced mode speedUp
     * ignores it.
     */
    private static final OnScreenListener onScreenListener = new OnScreenListenerSimple() {
        @Override
        public void onLayerTick(PLScreenView screen, PLViewView viewView, PLLayerView layerView) {
            CpuGovernorService.getInstance().speedUp(GOVERNOR_LATENCY);
        }
    };

    /**
     * Exits early on unsupported units; listener registration errors are swallowed so the governor
     * choice below still runs.
     */
    public static void onStartup() {

        if (!getInstance().isSupported()) {
            return;
        }

        try {

            PLScreenView.getInstance().OnPlaybackChangeListeners.add(onPlaybackChangeListener);
            PLScreenView.getInstance().OnScreenListeners.add(onScreenListener);

        } catch (Exception ignore) {

        }

        // Balanced mode starts on min and calls run() at once if playback is already running; a
        // fixed option is applied as is; with none, a system governor of performance becomes
        // interactive.
        if (getInstance().isBalanced()) {
            if (PLScreenView.getInstance().getPlaybackState() == PLPlaybackState.RUNNING) {
                getInstance().setActiveGovernor(CpuGovernorConstants.getMin());
                getInstance().run();
            }
        } else if (getInstance().getGovernor() != null) {
            getInstance().setActiveGovernor(getInstance().getGovernor());
        } else if (CpuGovernorConstants.get(RuntimeUtils.getCpuGovernor()) == CpuGovernorConstants.PERFORMANCE) {
            getInstance().setActiveGovernor(CpuGovernorConstants.INTERACTIVE);
        }

    }

    /**
     * Reads the "governor" experimental option, drops a trailing "!", lowercases it and maps it to
     * a constant, which may be null.
     */
    public CpuGovernorConstants getGovernor() {
        return CpuGovernorConstants.get(
            StringEx.toLowerCase(
                StringEx.trimSuffix(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("governor"), "!")
            )
        );
    }

    /**
     * At least two cores are kept, whatever the "cores" option says.
     */
    public int getCores() {
        return Math.max(2, PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("cores"));
    }

    public boolean isBalanced() {
        return getGovernor() == CpuGovernorConstants.BALANCED;
    }

    /**
     * Computed once into the static field: PPHD units are supported, others only when a governor
     * option maps, and any exception means unsupported.
     */
    public boolean isSupported() {
        if (supported == null) {
            try {
                switch (UnitTypeConstants.getUnitType()) {

                    default:
                        supported = getGovernor() != null;
                        break;

                    case PPHD:
                        supported = true;
                        break;
                }
            } catch (Exception e) {
                supported = false;
            }
        }
        return supported;
    }

    /**
     * Returns true when setcpuonline.sh was missing: it is written with a chmod line per CPU
     * online file and the unit reboots if the file now exists; false lets run() continue.
     */
    public boolean prepare() {

        File file = PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_STATIC, "setcpuonline.sh");
        if (!file.exists()) {

            Log.d(TAG, "Preparing governor service");

            StringBuilder builder = new StringBuilder();

            builder.append("#!/bin/bash\n\n");

            builder.append("# Fail-safe\n");
            builder.append(String.format("chmod 777 %s\n", PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_STATIC, "setcpuonline.sh")));
            builder.append(String.format("chown root:root %s\n", PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_STATIC, "setcpuonline.sh")));

            builder.append("\n# Allow us to write cpu online status files\n");
            for (int i = 0; i < RuntimeUtils.availableProcessors(); i++) {
                builder.append(String.format(Locale.ENGLISH, "chmod 666 /sys/devices/system/cpu/cpu%d/online\n", i));
            }

            FileEx.writeString(file, builder.toString());

            if (file.exists()) {
                Log.d(TAG, "Rebooting after prepared service");
                PLSystemAPI.reboot("Prepared governor service");
            }

            return true;
        }
        return false;
    }

    public void run() {

        // No potential for re-running
        if (running) {
            return;
        }

        // Set before prepare(), so a call that triggers preparation and reboot is not repeated.
        running = true;

        // Prepare service
        if (prepare()) {
            return;
        }

        if (isBalanced()) {

            CpuGovernorConstants governor = CpuGovernorConstants.getMin();
            // Cores 0 to cores-1 go online and the rest offline; with 2 cores on a 4-processor
            // unit, cores 2 and 3 are disabled.
            int cores = getCores();

            setActiveGovernor(governor);

            // Activate cores
            for (int i = 0; i < cores; i++) {
                Log.d(TAG, "Enabling core " + i);
                PLSystemAPI.setCoreOnline(i, true);
            }

            // Deactivate cores
            for (int i = cores; i < RuntimeUtils.availableProcessors(); i++) {
                Log.d(TAG, "Disabling core " + i);
                PLSystemAPI.setCoreOnline(i, false);
            }

            // Setup simple throttling
            if (isBalanced() && TemperatureListener.isSupported()) {
                final TemperatureListener temperatureListener = new TemperatureListener();
                temperatureListener.threshold = 1;
                temperatureListener.onChangedListeners.add(new OnChangedListener<TemperatureListener>() {
                    @Override
                    public void onChanged(TemperatureListener temper) {

                        // Turn off performance when its too hot
                        if (temper.temperature >= THROTTLING_TEMPERATURE) {
                            setActiveGovernor(CpuGovernorConstants.getMin());
                        }

                        // Turn on performance when its is cool enough
                        else if (temper.temperature <= PERFORMANCE_TEMPERATURE) {
                            setActiveGovernor(CpuGovernorConstants.getMax());
                        }

                    }
                });

                this.temperatureListener = temperatureListener;
            }
        }
    }

    private TemperatureListener temperatureListener;

    private void setActiveGovernor(String code) {
        CpuGovernorConstants governor = CpuGovernorConstants.get(code);
        if (governor != null) {
            setActiveGovernor(governor);
        }
    }

    /**
     * Forces min once max has covered over half of the last ten seconds; leaving max closes its
     * period, entering max opens one, and PLSystemAPI is called only on a real change.
     */
    private void setActiveGovernor(CpuGovernorConstants governor) {

        if (maxGovernorTimeSpan.getPercentage() > 50) {
            governor = CpuGovernorConstants.getMin();
        }

        if (activeGovernor != governor) {

            if (activeGovernor == CpuGovernorConstants.getMax()) {
                maxGovernorTimeSpan.endCurrent();
            } else if (governor == CpuGovernorConstants.getMax()) {
                maxGovernorTimeSpan.add();
            }

            activeGovernor = governor;
            PLSystemAPI.setCpuGovernor(governor.getCode());
            Log.d(TAG, "Changing governor to " + governor.getCode());
        }
    }

    private CpuGovernorConstants getActiveGovernor() {
        return activeGovernor;
    }

}
