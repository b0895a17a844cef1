/*
 * Records device and app health statistics as timestamped, tab-separated lines in date-based log
 * files under the STATS folder. start() registers listeners whose callbacks build Entry objects
 * and pass them to add(). add() moves onto one shared single-thread executor and writes through
 * the AsyncWriter chosen for the entry's date. Whenever that writer changes, a snapshot of restart
 * counts, network address, connection state and package versions is written first, so each file
 * opens with the current state. A persisted flag file decides whether collection starts at
 * startup, and set() toggles it; stop() halts and drops the listeners, while the two hooks
 * registered once keep checking the running field. Static helpers delete all history files or only
 * old ones.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnLogListener;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.media_unit.utils.web.WebCacheListener;
import com.pelnoro.shared.objects.AsyncWriter;
import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MemoryListener;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class PLAnalyticsService {

    /**
     * Kinds of recorded statistic, each carrying the code written into a line's second column.
     * HTTP codes follow the pattern "HTTP_<measure>[<request name>]", which the log hook rebuilds
     * from a network log entry's name.
     */
    public static enum EntryKindConstants {
        CPU("CPU"),
        MEM("MEM"),
        NET("NET"),
        HEAP("HEAP"),
        WIFI("WIFI"),
        FPS("FPS"),
        POWER("POWER"),
        STORAGE("STORAGE"),
        RESTART("RESTART"),
        CONNECTED("CONNECTED"),
        NET_RESTART("NET_RESTART"),
        HTTP_TIME_SYNC("HTTP_TIME[sync]"),
        HTTP_STATUS_SYNC("HTTP_STATUS[sync]"),
        HTTP_TIME_CONNECT("HTTP_TIME[connect]"),
        HTTP_STATUS_CONNECT("HTTP_STATUS[connect]"),
        HTTP_READ_SYNC("HTTP_READ[sync]"),
        HTTP_TIME_ACTIVATION_CODE("HTTP_TIME[activation code]"),
        HTTP_STATUS_ACTIVATION_CODE("HTTP_STATUS[activation code]"),
        HTTP_TIME_REMOTE_COMMANDS("HTTP_TIME[remote commands]"),
        HTTP_STATUS_REMOTE_COMMANDS("HTTP_STATUS[remote commands]"),
        HTTP_TIME_UPDATE("HTTP_TIME[update]"),
        HTTP_STATUS_UPDATE("HTTP_STATUS[update]"),
        HTTP_TIME_REPORT("HTTP_TIME[report]"),
        HTTP_STATUS_REPORT("HTTP_STATUS[report]"),
        HTTP_WRITE_REPORT("HTTP_WRITE[report]"),
        HTTP_TIME_NTP("HTTP_TIME[ntp]"),
        HTTP_STATUS_NTP("HTTP_STATUS[ntp]"),
        HTTP_TIME_FILE_UPLOAD("HTTP_TIME[file upload]"),
        HTTP_STATUS_FILE_UPLOAD("HTTP_STATUS[file upload]"),
        HTTP_TIME_FILE_DOWNLOAD("HTTP_TIME[file download]"),
        HTTP_STATUS_FILE_DOWNLOAD("HTTP_STATUS[file download]"),
        SYNC_RESPONSE("SYNC_RESPONSE"),
        WEB_CACHE_MEM_SIZE("WEB_CACHE_MEM_SIZE"),
        WEB_CACHE_DISK_SIZE("WEB_CACHE_DISK_SIZE"),
        WEB_CACHE_MEM_HIT_RATE("WEB_CACHE_MEM_HIT_RATE"),
        WEB_CACHE_DISK_HIT_RATE("WEB_CACHE_DISK_HIT_RATE"),
        NET_DOWNLOAD_SPEED("NET_DOWNLOAD_SPEED"),
        NET_DOWNLOAD_SIZE("NET_DOWNLOAD_SIZE"),
        NET_UPLOAD_SPEED("NET_UPLOAD_SPEED"),
        NET_UPLOAD_SIZE("NET_UPLOAD_SIZE"),
        NET_REQUEST_HOST("NET_REQUEST_HOST"),
        HDD_READ_SPEED("HDD_READ_SPEED"),
        HDD_READ_SIZE("HDD_READ_SIZE"),
        HDD_WRITE_SPEED("HDD_WRITE_SPEED"),
        HDD_WRITE_SIZE("HDD_WRITE_SIZE"),
        PACKAGE_VERSIONS("PACKAGE_VERSIONS");

        private final String code;

        EntryKindConstants(String value) {
            this.code = value;
        }

        public String getCode() {
            return code;
        }

        /**
         * Maps each code to its constant and is filled by the static block below once the
         * constants exist, so get() returns null for any string that is not one of the codes
         * above.
         */
        private static final Map<String, EntryKindConstants> lookup = new CaseInsenstiveHashMap<>();

        public static EntryKindConstants get(String code) {
            return lookup.get(code);
        }

        static {
            for (EntryKindConstants constants : EnumSet.allOf(EntryKindConstants.class))
                lookup.put(constants.getCode(), constants);
        }


    }

    /**
     * One statistic sample, stamped with an NTPDate when it is built. Every constructor formats
     * its numbers into strings and ends in the four-string constructor, where an empty status
     * means the line gets no status column.
     */
    public static class Entry {

        public EntryKindConstants kind;
        public String value;
        public String max;
        public String status;
        public NTPDate date;

        /**
         * Floats are rounded to whole numbers by "%.0f", e.g. 12.6 becomes "13". Because the
         * status string is then never empty, lines from this constructor always carry a status
         * column.
         */
        public Entry(EntryKindConstants kind, float status, float value, float max) {
            this(kind, String.format(Locale.ENGLISH, "%.0f", status), String.format(Locale.ENGLISH, "%.0f", value), String.format(Locale.ENGLISH, "%.0f", max));
        }

        public Entry(EntryKindConstants kind, float value, float max) {
            this(kind, String.format(Locale.ENGLISH, "%.0f", Float.valueOf(value)), String.format(Locale.ENGLISH, "%.0f", Float.valueOf(max)));
        }

        public Entry(EntryKindConstants kind, int value, int max) {
            this(kind, String.format(Locale.ENGLISH, "%d", value), String.format(Locale.ENGLISH, "%d", max));
        }

        /**
         * Single-value forms pass max 0, which toString() strips again, so the line ends at the
         * value.
         */
        public Entry(EntryKindConstants kind, int value) {
            this(kind, value, 0);
        }

        /**
         * kind is looked up by code and is null when the code is unknown, so callers check the
         * code first, as the log hook does.
         */
        public Entry(String kind, int value) {
            this(EntryKindConstants.get(kind), value, 0);
        }

        public Entry(EntryKindConstants kind, long value, long max) {
            this(kind, String.format(Locale.ENGLISH, "%d", value), String.format(Locale.ENGLISH, "%d", max));
        }

        public Entry(EntryKindConstants kind, long value) {
            this(kind, value, 0L);
        }

        public Entry(String kind, long value) {
            this(EntryKindConstants.get(kind), value, 0L);
        }

        public Entry(EntryKindConstants kind, String value, String max) {
            this(kind, "", value, max);
        }

        public Entry(EntryKindConstants kind, long value, String max) {
            this(kind, "", "" + value, max);
        }

        /**
         * Max is empty here; the trailing tab it leaves is removed by the trim in toString().
         */
        public Entry(EntryKindConstants kind, String value) {
            this(kind, "", value, "");
        }

        public Entry(EntryKindConstants kind, String status, String value, String max) {
            this.max = max;
            this.kind = kind;
            this.value = value;
            this.status = status;
            this.date = new NTPDate();
        }


        @Override
        public String toString() {

            // Produces "date, kind, [status,] value, max" joined by tabs, then drops a trailing
            // "\t0" and trims. Entry(RESTART, 3) thus gives "<date>\tRESTART\t3", while Entry(CPU,
            // 42, 100) keeps "\t42\t100".
            String date = SimpleDateFormatEx.format("yyyy-MM-dd HH:mm:ss.SSS", this.date.toDate());
            if (!StringUtils.isEmpty(status))
                return StringUtils.trim(StringEx.trimSuffix(String.format("%s\t%s\t%s\t%s\t%s", date, this.kind.getCode(), status, this.value, this.max), "\t0"));
            else
                return StringUtils.trim(StringEx.trimSuffix(String.format("%s\t%s\t%s\t%s", date, this.kind.getCode(), this.value, this.max), "\t0"));
        }
    }

    private static final String TAG = PLAnalyticsService.class.getSimpleName();
    /**
     * Created lazily by getInstance() and shared by all callers.
     */
    private static PLAnalyticsService instance;
    /**
     * add() without direct routes every entry through this one thread, so queued entries are
     * written in the order they were queued.
     */
    private static final Executor analyticsExecutor = ExecutorsEx.newSingleThreadExecutor();

    /**
     * Set by start() and cleared by stop(); the once-added hooks read it so they stay silent while
     * stopped.
     */
    private boolean running = false;
    /**
     * Keeps the sync response and log hooks from being registered twice across start and stop
     * cycles.
     */
    private boolean hooksAdded = false;
    /**
     * The writer the last entry went to; getting a different writer from getWriter() marks a new
     * file and triggers the state snapshot.
     */
    private AsyncWriter activeWriter;
    /**
     * Listeners started by start(); stop() stops and clears them, so the next start() builds new
     * ones.
     */
    private Collection<OnStatListener> listeners = new ArrayList<>();

    public static PLAnalyticsService getInstance() {
        if (instance == null)
            instance = new PLAnalyticsService();

        return instance;
    }

    public static Executor getExecutor() {
        return analyticsExecutor;
    }


    /**
     * One log per date in the STATS folder, with a 5 MB size argument; a null result makes add()
     * drop the entry.
     */
    private AsyncWriter getWriter(Date date) {
        return AsyncWriter.getLog(PLStorageFolderConstants.STATS, date, 5 * 1024 * 1024);// 5mb
    }

    public void add(Entry entry) {
        add(entry, false, null);
    }

    /**
     * With direct false, the call only re-queues itself on the analytics executor with direct
     * true, and the direct branch does the write. date, when given, overrides the entry's own NTP
     * timestamp when choosing the file.
     */
    public void add(final Entry entry, boolean direct, final Date date) {
        if (!direct)
            getExecutor().execute(() -> add(entry, true, date));
        else {
            Date _date = date == null ? entry.date.toDate() : date;
            AsyncWriter writer = getWriter(_date);
            if (writer == null)
                return;

            // a new writer means a new log file, which starts with the current state
            if (writer != activeWriter) {
                // activeWriter is set before the snapshot, so the snapshot's own direct add()
                // calls for the same date get the same writer, see no change and do not start
                // another snapshot.
                activeWriter = writer;
                // The snapshot lines are written directly, ahead of the entry that opened the
                // file.
                onFirstEntry(true, _date);
            }

            writer.add(entry.toString());
        }
    }

    /**
     * Reads the persisted enabled flag from statcounter.dat.
     */
    public static boolean get() {
        return FileEx.readBoolean(getFile());
    }

    /**
     * Persists the flag, then starts or stops the singleton on the UI thread.
     */
    public static void set(boolean enabled) {
        PLStorage.writeBoolean(getFile(), enabled);
        ThreadEx.runOnUIThread(() -> {
            if (enabled)
                getInstance().start();
            else
                getInstance().stop();
        });
    }

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "statcounter.dat");
    }

    public static void onStartup() {
        // Reads the flag with true as the default, so collection starts unless it was stored as
        // disabled.
        if (FileEx.readBoolean(getFile(), true))
            getInstance().start();
    }

    /**
     * Writes the CONNECTED line only when PLSyncListener.state is non-null. That line goes through
     * the queued add() even when direct is true, so it lands after the rest of the snapshot.
     */
    private void onFirstEntry(boolean direct, Date date) {
        if (PLSyncListener.state != null)
            add(new Entry(EntryKindConstants.CONNECTED, PLSyncListener.state.booleanValue() ? 1 : 0));

        add(new Entry(EntryKindConstants.RESTART, PLRestartCounter.getValue()), direct, date);
        add(new Entry(EntryKindConstants.NET_RESTART, NetworkListenerCounter.getValue()), direct, date);
        // Passes "-" to trimToString as the alternative text for the IP address.
        add(new Entry(EntryKindConstants.NET, StringEx.trimToString(NetworkListener.getIpAddress(), "-")), direct, date);
        add(new Entry(EntryKindConstants.PACKAGE_VERSIONS, PackageManagerEx.getOurApps().toString(PackageManagerEx.AppIdentifierConstants.NAME, ", ")), direct, date);

    }

    /**
     * Queued form used by start(), which writes the snapshot through the executor using each
     * entry's own date.
     */
    private void onFirstEntry() {
        onFirstEntry(false, null);
    }

    /**
     * Repeated calls do nothing while running. stop() clears the flag, so a later start registers
     * fresh listeners. The sync response and log hooks are added once and stay idle while stopped.
     */
    public void start() {
        if (running) return;
        running = true;
        // The snapshot is queued before any listener starts.
        onFirstEntry();
        {
            NetStatisticsListener listener = new NetStatisticsListener();
            // Samples every 60 s with the listener's default threshold; each change writes four
            // lines: received and transmitted byte counts and their speeds.
            listener.interval = 60000;
            listener.threshold = NetStatisticsListener.Threshold.DEFAULT;
            listener.OnChangedListeners.add((sender) -> {
                NetStatistics stats = sender.statistics;
                if (stats != null) {
                    add(new Entry(EntryKindConstants.NET_DOWNLOAD_SIZE, stats.receivedBytes));
                    add(new Entry(EntryKindConstants.NET_DOWNLOAD_SPEED, stats.receivedSpeed));
                    add(new Entry(EntryKindConstants.NET_UPLOAD_SIZE, stats.transmittedBytes));
                    add(new Entry(EntryKindConstants.NET_UPLOAD_SPEED, stats.transmittedSpeed));
                }
            });

            listener.start();
            listeners.add(listener);
        }
        {
            HddStatisticsListener listener = new HddStatisticsListener();
            // Five-minute sampling; the threshold's three arguments are the read, write and time
            // limits described in the comment below.
            listener.interval = 300000;
            // read >=  10mb || write >= 10kb || 16 min
            listener.threshold = new HddStatisticsListener.Threshold(10 * 1024 * 1024, 10 * 1024, 960000);
            listener.OnChangedListeners.add((sender) -> {
                HddStatisticsListener.HddStatistics stats = sender.statistics;
                if (stats != null) {
                    add(new Entry(EntryKindConstants.HDD_READ_SIZE, stats.readBytes));
                    add(new Entry(EntryKindConstants.HDD_READ_SPEED, stats.readSpeed));
                    add(new Entry(EntryKindConstants.HDD_WRITE_SIZE, stats.writtenBytes));
                    add(new Entry(EntryKindConstants.HDD_WRITE_SPEED, stats.writeSpeed));
                }
            });
            listener.start();
            listeners.add(listener);
        }
        {
            PowerListener listener = new PowerListener();
            listener.OnChangedListeners.add((sender) -> {
                // Records only that a power change happened, as value 1.
                add(new Entry(EntryKindConstants.POWER, 1));
            });
            listener.start();
            listeners.add(listener);
        }
        {
            CpuListener listener = new CpuListener();
            // 20%
            listener.threshold = 0.2d;
            listener.OnChangedListeners.add((sender) -> {
                add(new Entry(EntryKindConstants.CPU, (int) (sender.usage * 100), 100));
            });
            listener.start();
            listeners.add(listener);
        }
        {
            CpuFreqListener listener = new CpuFreqListener();
            // No callback is attached, so no entry is written from this listener; it is kept in
            // listeners so stop() stops it.
            listener.threshold = 1L;
            listener.start();
            listeners.add(listener);
        }

        // Only this single statement is guarded; the PLSyncListener block that follows runs on
        // every start().
        if (!hooksAdded)
        PLSyncJob.OnResponseAvailableListeners.add((sender) -> {
            if (!running) return;
            // Stays 0 when any part of sender.data.status cannot be read, so a response without a
            // readable status still gets a SYNC_RESPONSE line with 0.
            int code = 0;
            try {
            	code = sender.data.status.getCode();
            } catch (Exception e) {/**/}
            
            add(new Entry(EntryKindConstants.SYNC_RESPONSE, code));
        });
        {
            PLSyncListener listener = new PLSyncListener();
            // Each change records the connection state as 1 or 0.
            listener.threshold = 300000;

            listener.OnChangedListeners.add((sender) -> {
                add(new Entry(EntryKindConstants.CONNECTED, PLSyncListener.state.booleanValue() ? 1 : 0));
            });
            listener.start();
            listeners.add(listener);
        }

        {
            MemoryListener listener = new MemoryListener();
            listener.interval = 300000;// 5 min
            listener.threshold = 1024 * 1024 * 10;// 10mb

            listener.onChangedListeners.add((sender) -> {
                // Available memory is the value and total memory the max, for system memory and
                // for the heap alike.
                add(new Entry(EntryKindConstants.MEM, sender.memoryInfo.availMem, sender.memoryInfo.totalMem));
                add(new Entry(EntryKindConstants.HEAP, sender.heapInfo.availMem, sender.heapInfo.totalMem));
            });

            listener.start();
            listeners.add(listener);
        }

        {
            NetworkListener listener = new NetworkListener();
            listener.OnChangedListeners.add((sender) -> {

                // The counter is incremented before it is logged, so NET_RESTART shows the running
                // count of network changes and NET shows the new address.
                NetworkListenerCounter.increment();
                add(new Entry(EntryKindConstants.NET_RESTART, NetworkListenerCounter.getValue()));
                add(new Entry(EntryKindConstants.NET, NetworkListener.getIpAddress()));
            });

            listener.start();
            listeners.add(listener);
        }
        {
            NetworkStrengthListener listener = new NetworkStrengthListener();
            listener.threshold = 5;
            listener.OnChangedListeners.add((sender) -> {
                // Signal strength is written against a max of 100.
                add(new Entry(EntryKindConstants.WIFI, NetworkStrengthListener.getSignalStrength(), 100));
            });
            listener.start();
            listeners.add(listener);
        }
        {
            FpsListener listener = new FpsListener();
            listener.threshold = 5;// 5fps

            listener.OnChangedListeners.add((sender) -> {
                add(new Entry(EntryKindConstants.FPS, sender.getFps()));
            });

            listener.start();
            listeners.add(listener);
        }
        {
            StorageListener listener = new StorageListener();
            listener.threshold = 20 * 1024 * 1024;// 20mb

            listener.OnChangedListeners.add((sender) -> {
                // Free bytes are the value and total bytes the max.
                add(new Entry(EntryKindConstants.STORAGE, sender.diskInfo.availableBytes, sender.diskInfo.totalBytes));
            });

            listener.start();
            listeners.add(listener);
        }
        // Set here, after the sync hook check above, so both hooks are added on the first start()
        // only.
        if (!hooksAdded) {
            hooksAdded = true;
            PLLog.getInstance().OnLogListeners.add(new OnLogListener<PLLog.Entry>() {

                @Override
                public void onEntryAdded(PLLog.Entry sender) {
                    if (!running) return;
                    // Only NETWORK log entries are considered.
                    if (sender.kind == PLLog.EntryKind.NETWORK) {
                        // only requests with a known kind are recorded
                        if (EntryKindConstants.get(String.format(Locale.ENGLISH, "HTTP_STATUS[%s]", sender.name)) != null
                            && EntryKindConstants.get(String.format(Locale.ENGLISH, "HTTP_TIME[%s]", sender.name)) != null) {
                            add(new Entry(String.format(Locale.ENGLISH, "HTTP_STATUS[%s]", sender.name), sender.status));
                            // Duration is the difference between the request's ended and started
                            // elapsed-time readings.
                            add(new Entry(String.format(Locale.ENGLISH, "HTTP_TIME[%s]", sender.name), sender.timings.ended.getElapsedTime() - sender.timings.started.getElapsedTime()));
                            // Read and write sizes are recorded only when positive and when a
                            // matching code exists.
                            if (sender.read > 0 && EntryKindConstants.get(String.format(Locale.ENGLISH, "HTTP_READ[%s]", sender.name)) != null)
                                add(new Entry(String.format(Locale.ENGLISH, "HTTP_READ[%s]", sender.name), sender.read));
                            if (sender.write > 0 && EntryKindConstants.get(String.format(Locale.ENGLISH, "HTTP_WRITE[%s]", sender.name)) != null)
                                add(new Entry(String.format(Locale.ENGLISH, "HTTP_WRITE[%s]", sender.name), sender.write));
                        } else {
                            Log.w(TAG, "No kind for http " + sender.name);
                        }
                    }
                }

                @Override
                public void onEntryRemoved(PLLog.Entry sender) {
                }
            })
            ;
        }
        {
            PackageListener listener = new PackageListener();
            listener.OnChangedListeners.add((sender) -> {
                add(new Entry(EntryKindConstants.PACKAGE_VERSIONS, PackageManagerEx.getOurApps().toString(PackageManagerEx.AppIdentifierConstants.NAME, ", ")));
            });
            listener.start();
            listeners.add(listener);
        }
        {
            WebCache cache = WebCache.getInstance();
            // Without a cache instance, no web cache statistics are collected for this run.
            if (cache != null) {
                WebCacheListener listener = new WebCacheListener(cache);
                listener.OnChangedListeners.add(new OnChangedListener<WebCacheListener>() {
                	// Each value is recorded only when it moved by more than its threshold from
                	// the last recorded one. Hit rates 50, 52, 53 give lines for 50 and 53,
                	// because 52 differs by exactly 2.
                	private static final int THRESHOLD_MEM_HITRATE = 2;
                	private static final int THRESHOLD_MEM_SIZE = 1024;
                	private static final int THRESHOLD_DISK_HITRATE = 2;
                	private static final int THRESHOLD_DISK_SIZE = 1024;
                	
                	// Last recorded values, starting at 0 and kept per listener instance, so the
                	// first sample that differs from 0 by more than the threshold is written.
                	private long memHitRate;
                	private long memSize;
                	private long diskHitRate;
                	private long diskSize;

                    @Override
                    public void onChanged(final WebCacheListener sender) {
                        if (Math.abs(sender.stats.mem.hitRate - memHitRate) > THRESHOLD_MEM_HITRATE) {
                        	memHitRate = sender.stats.mem.hitRate;
                            add(new Entry(EntryKindConstants.WEB_CACHE_MEM_HIT_RATE, memHitRate));
                        }
                        if (Math.abs(sender.memInfo.memory.availMem - memSize) > THRESHOLD_MEM_SIZE) {
                        	memSize = sender.memInfo.memory.availMem;
                            add(new Entry(EntryKindConstants.WEB_CACHE_MEM_SIZE, memSize));
                        }

                        if (Math.abs(sender.stats.disk.hitRate - diskHitRate) > THRESHOLD_DISK_HITRATE) {
                        	diskHitRate = sender.stats.disk.hitRate;
                            add(new Entry(EntryKindConstants.WEB_CACHE_DISK_HIT_RATE, diskHitRate));
                        }
                        if (Math.abs(sender.memInfo.disk.availMem - diskSize) > THRESHOLD_DISK_SIZE) {
                        	diskSize = sender.memInfo.disk.availMem;
                            add(new Entry(EntryKindConstants.WEB_CACHE_DISK_SIZE, diskSize));
                        }
                    }
                });
                // Polled every 10 s.
                listener.interval = 10000;// 10s

                listener.start();
                listeners.add(listener);
            }
        }
    }

    public void stop() {
        // Clearing running first silences the hooks, which stay registered.
        running = false;

        for (OnStatListener listener : listeners)
            listener.stop();

        listeners.clear();
    }

    static void clearHistory() {
        // Deletes every file in the STATS folder.
        PLStorage.deleteFiles(PLStorageFolderConstants.STATS);
    }

    /**
     * age is in days; every file the filter below accepts is deleted.
     */
    public static void purgeHistory(final int age) {
        PLStorage.deleteFiles(ListsEx.filter(PLStorage.getFiles(PLStorageFolderConstants.STATS), file -> {
            // Files without an extension are deleted outright.
            if (StringEx.isEmpty(StringEx.getExtension(file)))
                return true;

            // The date is the part of the base name after the first "_", as in
            // "name_yyyy-MM-dd.ext". With no "_", indexOf gives -1 and the whole base name is
            // parsed.
            Date date = SimpleDateFormatEx.parse("yyyy-MM-dd", FileEx.getBaseName(file).substring(file.getName().indexOf("_") + 1));
            // Files whose name does not parse as a date are deleted.
            if (date == null)
                return true;

            // Counts whole days by integer division. With age 7, a file 7 days old is deleted,
            // while one 6 days 23 hours old counts as 6 and is kept.
            long fileAge = (new Date().getTime() - date.getTime()) / (24 * 60 * 60 * 1000);
            return !(fileAge < age);
        }));
    }



}
