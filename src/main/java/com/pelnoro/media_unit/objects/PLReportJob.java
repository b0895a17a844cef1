/*
 * Builds a status report for the unit and posts it to the server, sending on each run only the
 * values that changed since the last report the server accepted. go1 ends at once when there is no
 * credential ID. Otherwise it refreshes web view and display data and captures the screen's
 * running state on the UI thread, then queues go2 on a static executor shared by every instance.
 * go2 builds the change set from getParams (plus its JSON parts from getRealDeviceInfo,
 * getRealSessionInfo and getRealStatsInfo), posts it, and logs a network entry. A 200–202 reply
 * merges what was sent into the static lastReportedParams baseline; a 205 reply clears it, so the
 * next report is full.
 */
package com.pelnoro.media_unit.objects;

import android.app.ActivityManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.enums.WeekDayConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.CpuGovernorService;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPJob;
import com.pelnoro.media_unit.utils.NTPOffsetJob;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLCredentialSourceConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLExternalStorage;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.RuntimeUtils;
import com.pelnoro.media_unit.utils.StatusListener;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.ExoPlayerPool;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.BuildEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.EnvironmentEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.JSONEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SyncJob;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.TimeComponents;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.VestelSystemCommand;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.WebCertificates;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report job run through SyncJob. The constructor sets lock flags; go1 is the entry point and go2
 * does the network work. All report state is static, so values stored by one instance are seen by
 * every later instance.
 */
public class PLReportJob extends SyncJob<PLReportJob> {

    private static final String TAG = PLReportJob.class.getName();

    /**
     * Count limit passed to PLLog.getLatestErrors by getLatestErrorsVal, together with the size
     * limit below.
     */
    private static final int MAX_LATEST_ERRORS_COUNT = 20;
    private static final int MAX_LATEST_ERRORS_SIZE = 2048;
    /**
     * Relative path; go2 turns it into the full request URL with PLConfig.getReportUrl, reading it
     * through getEndpoint.
     */
    private static final String REPORT_ENDPOINT = "/api/unit/1.0/report.JSON.php";
    /**
     * Static and created on the first getExecutor call, so every PLReportJob instance submits go2
     * to this same executor.
     */
    private static Executor networkReportExecutor;
    /**
     * Values from the last report the server accepted, used as the baseline by getRealParams. Null
     * means no report has been accepted yet, or the server answered 205. In that case go2 sends
     * format "full" and every non-null value is sent. isReportingOnChanges reads its regionID and
     * channelID entries.
     */
    public static Map<String, String> lastReportedParams = null;
    /**
     * Written on the UI thread in go1 just before go2 is queued, so getRunningStateData on the
     * executor sees the state from this run.
     */
    private static PLScreenView.State lastKnownRunningState;
    /**
     * Raw body of the most recent report response, whatever its status code; a request that throws
     * or returns no response leaves the previous body in place.
     */
    private static String lastResponse;

    /**
     * Parses the stored body into a new JSONObject on each call. Returns null when nothing is
     * stored or the body is not valid JSON, because the JSONException is swallowed.
     */
    public static JSONObject getLastResponse() {
        try {
            if (!StringUtils.isEmpty(lastResponse)) {
                return new JSONObject(lastResponse);
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Sets the base class's wifiLocks and wakeLocks flags and a wakeLockTimeout of 60000 for every
     * report run.
     */
    public PLReportJob() {
        wifiLocks = true;
        wakeLocks = true;
        wakeLockTimeout = 60000;
    }

    @Override
    protected Executor getExecutor() {
        // Built on the first call and kept afterwards, so later reports queue behind any go2 that
        // is still running.
        if (networkReportExecutor == null) {
            networkReportExecutor = ExecutorsEx.newSingleThreadExecutor();
        }
        return networkReportExecutor;
    }

    /**
     * Time since the application start recorded in ApplicationEx, measured against the
     * NTP-corrected clock and divided by 1000. It is 0 when no start time has been recorded yet.
     */
    private static long getPlaytimeVal() {
        if (ApplicationEx.getInstance().getStarted() == null) {
            return 0;
        }
        return DateUtils.diff(ApplicationEx.getInstance().getStarted(), NTPDate.now()) / 1000;
    }

    private static long getRealUptimeVal() {
        // elapsedRealtime is in milliseconds since boot and keeps counting through deep sleep;
        // integer division gives whole seconds, so 3,725,400 ms reports as 3725.
        return SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * Turns the full snapshot from getParams into the change set for this report. Plain values go
     * in only when their string differs from the baseline, using StringUtils.equals, which handles
     * null. With a null baseline every non-null value goes in. Example: with uptime "3600" in the
     * baseline, "3660" is sent but an unchanged "memtot" is left out. A value that is null now and
     * absent from the baseline counts as equal and is skipped.
     */
    static Map<String, String> getRealParams() {
        Map<String, String> map = new HashMap<>();
        Map<String, String> params = getParams();
        for (String key: params.keySet()) {
            String value = params.get(key);
            switch (key) {
                // Listing default first does not change matching: it still catches only the keys
                // not named by the cases below.
                default:
                    if (!StringUtils.equals(lastReportedParams == null ? null : lastReportedParams.get(key), value)) {
                        map.put(key, value);
                    }
                    break;
                case "statsInfo":
                case "sessionInfo":
                    // These two keys hold whole JSON objects, so they are compared field by field
                    // through JSONEx.getDiffStr instead of as strings. The key is dropped when
                    // that diff comes back empty.
                    value = JSONEx.getDiffStr(lastReportedParams == null ? null : lastReportedParams.get(key), value);
                    if (!StringUtils.isEmpty(value)) {
                        map.put(key, value);
                    }
                    break;
            }
        }
        return map;
    }

    /**
     * Collects every report field as a string, ready to be sent as a POST form value. A key put
     * twice keeps its last value; serialNumberSku is the one case where this happens. JSON-valued
     * parts are serialized with toString. Each try block keeps a failure from aborting the report
     * and leaves only that key out.
     */
    static Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        // revision and clientRevision hold the same build number. go2 also sends clientRevision
        // among its request params, and because go2 never stores it in the baseline, getRealParams
        // includes it in every diff.
        map.put("revision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        map.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        map.put("clientMilieu", "android");

        if (!StringUtils.isEmpty(BuildEx.getSerial())) {
            map.put("serialNumber", BuildEx.getSerial());
        }

        if (!StringUtils.isEmpty(PhilipsSerialNumber.getSerial())) {
            map.put("serialNumberSku", PhilipsSerialNumber.getSerial());
        }

        // When this system command is supported, its cached serial number replaces the one set
        // just above. If nothing is cached yet, it asks for the system info to be fetched, and
        // this report goes without the replacement.
        if (VestelSystemCommand.isSupported()) {
            if (!StringUtils.isEmpty(VestelSystemCommand.getLastKnownSerialNumber())) {
                map.put("serialNumberSku", VestelSystemCommand.getLastKnownSerialNumber());
            } else {
                VestelSystemCommand.fetchSystemInfo();
            }
        }

        map.put("uptime", String.valueOf(getRealUptimeVal()));

        // Last-known size only; go1 queries the default display on the UI thread before go2 runs,
        // so this is normally filled. When it is null, resx and resy are left out.
        SizeEx size = DisplayEx.getLastKnownDisplaySize();
        if (size != null) {
            map.put("resx", String.valueOf(size.w));
            map.put("resy", String.valueOf(size.h));
        }

        try {
            map.put("elapsedRealTime", String.valueOf(SystemClock.elapsedRealtime()));
        } catch (Exception e) {
        }

        ActivityManager.MemoryInfo memInfo = SysUtils.getMemoryHeapInfo();
        // MemoryInfo reports bytes, so dividing by 1024 gives KiB: 2,147,483,648 total bytes
        // become "2097152".
        map.put("memfree", String.valueOf((int) (memInfo.availMem / 1024)));
        map.put("memtot", String.valueOf((int) (memInfo.totalMem / 1024)));

        SysUtils.DiskInfo diskInfo = SysUtils.getDiskHeapInfo();
        // Divided by 1024 twice, so an 8,589,934,592 count becomes "8192".
        map.put("diskfree", String.valueOf((int) (diskInfo.availableBytes / 1024 / 1024)));
        map.put("disktot", String.valueOf((int) (diskInfo.totalBytes / 1024 / 1024)));

        try {
            // Any reading that is not positive, including 0, is reported as "N/A".
            if (TemperatureListener.lastKnownTemperature > 0) {
                map.put("cputemp", String.valueOf(TemperatureListener.lastKnownTemperature));
            } else {
                map.put("cputemp", "N/A");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String value = getInstalledVersionsVal();
        // trimToString replaces a null or empty value with "-", so a failed package lookup still
        // sends a value.
        map.put("installedVersions", StringEx.trimToString(value, "-"));
        map.put("ip", String.valueOf(NetworkUtils.getIPv4Long()));
        // Wall-clock seconds from the device clock, not the NTP-corrected clock used for playTime.
        map.put("currentDate", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("playTime", String.valueOf(getPlaytimeVal()));

        // While a sync is running the key is left out of the full map, so that round sends nothing
        // for it and the baseline keeps its earlier value.
        if (!PLSyncService.isBusy()) {
            String latestErrors = getLatestErrorsVal();
            map.put("latestErrors", StringEx.trimToString(latestErrors, "-"));
        }

        try {
            map.put("adbEnabled", PLSystemAPI.isAdbEnabled() ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject result = new JSONObject(getRealDeviceInfo());
            map.put("deviceInfo", result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject result = new JSONObject(getRealSessionInfo());
            map.put("sessionInfo", result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PLResponse r = PLResponse.getInstance();
            // Stats are included unless the experimental option reportStats is set to false; the
            // default is true.
            boolean reportStats = PLResponse.getExperimentalOptions(r).getBool("reportStats", true);
            if (reportStats) {
                JSONObject result = new JSONObject(getRealStatsInfo());
                map.put("statsInfo", result.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // May be null. It feeds both blocks below.
        PLResponse response = PLSyncJob.getLastSavedData();

        try {
            // The in-memory status of the last sync takes priority over the saved response. If
            // both lastStatus and the saved response are null, the dereference below throws and
            // the empty catch leaves both status keys out.
            if (PLSyncJob.lastStatus != null) {
                map.put("lastResponseStatus", StringEx.trimToString(String.valueOf(PLSyncJob.lastStatus), "-"));
                map.put("lastResponseStatusMessage", StringEx.trimToString(PLSyncJob.lastStatusDetailedMessage, "-"));
            } else {
                map.put("lastResponseStatus", response.status != null ? String.valueOf(response.status.getCode()) : "-");
                map.put("lastResponseStatusMessage", StringEx.trimToString(response.statusDetailedMessage, "-"));
            }
        } catch (Exception e) {

        }

        try {
            // With a saved response but no updateParams, region and channel are reported as "0".
            // With no saved response, none of these keys is set. isReportingOnChanges later
            // compares the stored regionID and channelID with the live response.
            if (response != null && response.updateParams != null) {
                map.put("realm", response.updateParams.origRealm);
                map.put("regionID", String.valueOf(response.updateParams.origRegion));
                map.put("channelID", String.valueOf(response.updateParams.origChannel));
                map.put("lastResponseModifiedDate", String.valueOf(response.updateParams.modifiedDate));
            } else if (response != null) {
                map.put("regionID", "0");
                map.put("channelID", "0");
            }
        } catch (Exception e) {

        }

        return map;
    }

    /**
     * One try covers every assignment, so an exception partway through leaves the remaining
     * StatsInfo fields at their initial values and still returns the object.
     */
    private static StatsInfo getStatsInfo() {
        StatsInfo r = new StatsInfo();

        try {
            // Lengths of the three log files through their PLLog writers.
            r.sizeOfSystemErrorLogFile = PLLog.getInstance().getWriter(PLStorageFolderConstants.SYSTEM_ERROR_LOGS).length();
            r.sizeOfSystemLogFile = PLLog.getInstance().getWriter(PLStorageFolderConstants.SYSTEM_LOGS).length();
            r.sizeOfErrorLogFile = PLLog.getInstance().getWriter(PLStorageFolderConstants.ERROR_LOGS).length();

            // The listener snapshots may still be null before their first reading; the matching
            // counters are then left untouched.
            HddStatisticsListener.HddStatistics hddStatistics = HddStatisticsListener.lastKnownStatistics;
            if (hddStatistics != null) {
                r.hddRx = hddStatistics.readBytes;
                r.hddTx = hddStatistics.writtenBytes;
            }

            NetStatistics netStatistics = NetStatisticsListener.lastKnownStatistics;
            if (netStatistics != null) {
                r.netRx = netStatistics.receivedBytes;
                r.netTx = netStatistics.transmittedBytes;
            }

            if (TemperatureListener.lastKnownTemperature > 0) {
                r.cpuTemp = TemperatureListener.lastKnownTemperature;
            }

            r.sysRestarts = PLRestartCounter.getValue();
            r.netRestarts = NetworkListenerCounter.getValue();

            r.cpuFrequency = CpuFreqListener.lastKnownValue;
            r.cpuLoad = NumberUtils.parseFloat(CpuListener.lastKnownValue, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Copies every PLConfig entry into a JSONObject as a string value. A put that throws, such as
     * one with a null name, skips only that entry.
     */
    private static JSONObject getConfigs() {
        JSONObject r = new JSONObject();

        Map<String, String> configs = PLConfig.getConfigs();
        for (String name: configs.keySet()) {
            String value = configs.get(name);
            try {
                r.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return r;
    }

    /**
     * Short summary of the last saved sync response. It is an empty object when there is none. The
     * inner try lets a status failure still allow realm, region, channel and modified date to be
     * added, and the outer catch returns whatever was added before a failure.
     */
    private static JSONObject getLastSyncResponse() {
        JSONObject result = new JSONObject();
        try {
            PLResponse response = PLSyncJob.getLastSavedData();
            if (response != null) {
                try {
                    if (response.status != null) {
                        result.put("status", response.status.getCode());
                    }
                    if (!StringUtils.isEmpty(response.statusDetailedMessage)) {
                        result.put("statusMessage", response.statusDetailedMessage);
                    }
                } catch (Exception e) {

                }

                if (response.updateParams != null) {
                    result.put("realm", response.updateParams.origRealm);
                    result.put("regionID", response.updateParams.origRegion);
                    result.put("channelID", response.updateParams.origChannel);
                    result.put("modifiedDate", response.updateParams.modifiedDate);
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    public void go1() {
        if (StringUtils.isEmpty(PLCredentials.getPelnoRoID())) {
            onReadyPending();
            return;
        }

        ThreadEx.runOnUIThread(() -> {
            PLWebView.getWebViewInfo();
            DisplayEx.getDefaultDisplaySize();
            DisplayEx.getDefaultDisplayMode();

            lastKnownRunningState = getRunningState();

            getExecutor().execute(this::go2);
        });
    }

    /**
     * Asks the screen view singleton for its state with count-only playlist options; go1 calls
     * this on the UI thread.
     */
    public static PLScreenView.State getRunningState() {
        return PLScreenView.getInstance().getRunningState(PLPlayerPlaylist.Options.ofCount(null));
    }

    public static String getEndpoint() {
        return REPORT_ENDPOINT;
    }

    /**
     * Runs on the report executor. It computes the change set, posts it, records a timing entry in
     * the log, updates the baseline according to the status code, and always finishes with
     * onReadyPending.
     */
    protected void go2() {
        // Computed once before the request; the same map is later merged into the baseline, so the
        // baseline records exactly what was sent.
        Map<String, String> realParams = getRealParams();

        String url = PLConfig.getReportUrl(getEndpoint());

        HashMap<String, String> params = new HashMap<>();

        params.put("mac", PLCredentials.getPelnoRoID());
        params.put("hash", PLCredentials.getClientHash());
        // Tells the server whether the body below is a complete snapshot ("full") or only changes
        // against the last accepted report ("diff").
        params.put("format", (lastReportedParams == null ? "full" : "diff"));
        params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        params.put("clientMilieu", "android");

        PLLog.Entry entry = null;
        try {
            // Created before the request so that its date marks the start used for the duration
            // below; if it cannot be created, the run continues without a log entry.
            entry = new PLLog.Entry(PLLog.EntryKind.NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpResponse r = null;

        HttpRequest request = new HttpRequest();
        request.url = url;
        request.name = "report";
        request.params = params;
        // The changed report fields travel in the POST body, while identity, hash, format and
        // client fields go in params.
        request.postParams = MapEx.toObjectHashMap(realParams);
        request.method = HttpMethodConstants.POST;
        request.cacheRedirects = false;

        try {
            // A thrown exception leaves r null. That skips the baseline update below, and the log
            // entry records status 0.
            r = request.postWithRedirects();

            if (r != null) {
                lastResponse = r.getBody();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (entry != null) {
            try {
                // Elapsed time from the entry's creation to now, cast to int and added as a timing
                // state.
                entry.timings.states.add(((int) DateUtils.diff(entry.date, NTPDate.now())));
                entry.size = request.getSize();
                entry.name = request.name;
                entry.requestURL = url;
                entry.status = r != null ? r.statusCode : 0;
                entry.timings.ended = new NTPDate(); // we set the ended date
                entry.message = entry.getMessage();
                PLLog.getInstance().add(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (r != null) {
            try {
                // HTTP 205 (Reset Content) drops the baseline, so the next run sends format "full"
                // with every non-null value.
                if (r.statusCode == 205) {
                    lastReportedParams = null;
                } else if (r.statusCode == 200 || r.statusCode == 201 || r.statusCode == 202) {
                    // only then acknowledge it as a successful sent
                    if (lastReportedParams == null) {
                        // Any other status, errors included, leaves the baseline unchanged, so the
                        // same changes are sent again on the next run.
                        lastReportedParams = new HashMap<>();
                    }

                    // Request params are merged in alongside the report fields; the identity keys
                    // among them are then skipped by the switch.
                    Map<String, String> map = MapEx.merged(realParams, params);

                    for (String key: map.keySet()) {
                        String value = map.get(key);
                        switch (key) {
                            default:
                                if (value != null) {
                                    lastReportedParams.put(key, value);
                                }
                                break;
                            // Only a diff was sent for these keys, so addDiffStr applies it onto
                            // the stored JSON. On the first accepted report the key is not stored
                            // yet, so the sent value is stored as it is.
                            case "statsInfo":
                            case "sessionInfo":
                                if (lastReportedParams.containsKey(key)) {
                                    value = JSONEx.addDiffStr(lastReportedParams.get(key), value);
                                }
                                if (value != null) {
                                    lastReportedParams.put(key, value);
                                }
                                break;
                            // These keys are never stored, so they can never suppress themselves
                            // in a later diff.
                            case "mac":
                            case "hash":
                            case "format":
                            case "clientMilieu":
                            case "clientRevision":
                                // do nothing
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // swallow the exception
            }
        }

        // Reached on every path, including a failed request or a failed log entry, so the job
        // always signals completion.
        onReadyPending();
    }

    /**
     * Stats values as objects, later wrapped in a JSONObject by getParams. wifiSignalStrength
     * stays "-" unless the unit is on wifi with a non-zero strength. StatsInfo.toMap is added
     * last, so any key it shares with the entries above replaces them.
     */
    static Map<String, Object> getRealStatsInfo() {
        Map<String, Object> m = new HashMap<>();
        m.put("wifiSignalStrength", "-");

        if (PLNetBenchmarkJob.getLastKnownResults() != null) {
            // Network benchmark results are included only after a benchmark has produced results.
            m.put("benchmarks", PLNetBenchmarkJob.getLastKnownResults().toJson());
        }

        if (NetworkListener.getType() == NetworkTypeConstants.WIFI) {
            if (NetworkStrengthListener.getSignalStrength() != 0) {
                m.put("wifiSignalStrength", NetworkStrengthListener.getSignalStrength());
            }
        }

        try {
            if (TemperatureListener.lastKnownTemperature > 0) {
                m.put("cpuTemp", TemperatureListener.lastKnownTemperature);
            } else {
                m.put("cpuTemp", "-");
            }
        } catch (Exception e) {

        }

        try {
            StatsInfo stats = getStatsInfo();
            m.putAll(stats.toMap());
        } catch (Exception e) {

        }

        return m;
    }

    /**
     * Runtime state of the session. Almost every field sits in its own try, so one failing source
     * only leaves out, or keeps the placeholder for, its own key. This map is diffed field by
     * field against the baseline, so fields that keep the same value cost nothing after the first
     * report.
     */
    static Map<String, Object> getRealSessionInfo() {
        Map<String, Object> m = new HashMap<>();

        try {
            // Throws and leaves the key out when there is no response instance or no updateParams.
            m.put("lastUpdated", PLResponse.getInstance().updateParams.modifiedDate);
        } catch (Exception e) {

        }

        try {
            m.put("debuggable", PLSystemAPI.isAdbEnabled() ? "true" : "false");
        } catch (Exception e) {

        }

        try {
            PLResponse r = PLResponse.getInstance();
            // The experimental option is parsed as a time of day; a null parse result is shown as
            // "-".
            TimeComponents val = TimeComponents.createFromString(PLResponse.getExperimentalOptions(r).get("syncPlaybackStartTime"));

            if (val != null) {
                m.put("syncStartTime", val.toString());
            } else {
                m.put("syncStartTime", "-");
            }
        } catch (Exception e) {

        }

        try {
            // Local device clock, not NTP-corrected, with milliseconds, so it can be compared with
            // the NTP fields below.
            m.put("systemClock", SimpleDateFormatEx.format("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
        } catch (Exception e) {

        }

        try {
            PLResponse pm = PLResponse.getInstance();
            if (pm != null) {
                final Set<BackgroundWorker> bw = pm.getBackgroundWorkers();
                if (!SetEx.isEmpty(bw)) {
                    List<String> names = ListsEx.transform(bw, j -> j.name);
                    String val = StringUtils.join(names, ", ");
                    m.put("workers", val);
                } else {
                    m.put("workers", "-");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PLDpmsService dpms = PLDpmsService.getInstance();
            // Three states: null gives "N/A", true gives "sleeping", false gives "playing".
            Boolean mode = dpms.getLastKnownState();
            if (mode == null) {
                m.put("dpmsMode", "N/A");
            } else {
                m.put("dpmsMode", (mode ? "sleeping" : "playing"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops the reporting-in status text from the current statuses; if nothing else remains,
        // the localized idle text is sent instead.
        List<String> status = ListsEx.filter(StatusListener.getValue(), v ->
                !StringEx.equals(ResourcesEx.getString(R.string.LogStatusesReportingIn), v)
        );

        if (CollectionsEx.isEmpty(status)) {
            m.put("statuses", ResourcesEx.getString(R.string.Idle));
        } else {
            m.put("statuses", StringUtils.join(status, ", "));
        }

        try {
            if (OTAUpdater.status != OTAUpdater.OTAUpdateStatus.IDLE) {
                // Locale.ENGLISH keeps the byte counts in ASCII digits. The text gives the enum
                // name followed by the available and total byte counts.
                m.put("firmwareStatus", String.format(Locale.ENGLISH, "Status = %s; Downloaded %d of %d", OTAUpdater.status.name(), OTAUpdater.availableBytes, OTAUpdater.totalBytes));
            } else {
                m.put("firmwareStatus", "-");
            }
        } catch (Exception e) {

        }

        try {
            if (NTPJob.lastKnownStatus != null) {
                m.put("ntpStatus", NTPJob.lastKnownStatus.toJSON());
            } else {
                m.put("ntpStatus", "-");
            }
        } catch (Exception e) {

        }

        try {
            // A zero offset is reported as "-", so an exact zero and a missing measurement look
            // the same.
            if (NTPOffsetJob.offset != 0) {
                m.put("ntpOffset", NTPOffsetJob.getOffsetAsString());
            } else {
                m.put("ntpOffset", "-");
            }
        } catch (Exception e) {

        }

        try {
            if (ApplicationEx.getInstance().getStarted() != null) {
                m.put("started", DateEx.convertToUTCString(ApplicationEx.getInstance().getStarted().toDate()));
            } else {
                m.put("started", "-");
            }
        } catch (Exception e) {

        }

        try {
            m.put("booted", ApplicationEx.getInstance().getBootedUTC());
            m.put("bootedTime", ApplicationEx.getInstance().getBootedTime());
        } catch (Exception e) {

        }

        try {
            JSONObject runningData;
            // getBool is called without a default here, unlike reportStats. Both runningState keys
            // receive the same filtered object.
            boolean useNewFeature = PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("reportRunningState");
            if (useNewFeature) {
                runningData = getRunningStateData();
            } else {
                runningData = null;
            }

            if (runningData != null) {
                m.put("runningState", runningData);
                m.put("runningState2", runningData);
            } else {
                m.put("runningState", "-");
                m.put("runningState2", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PLPlaybackCatchupJob.Snapshot s = PLPlaybackCatchupJob.getSnapshot();
            if (s != null) {
                m.put("catchUpState", s.toJSON());
            } else {
                m.put("catchUpState", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sent as the strings "yes"/"no", while syncWasDirty below is a JSON boolean.
            m.put("syncIsDirty", PLSyncJob.isDirty() ? "yes" : "no");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("syncWasDirty", PLSyncJob.dateForLastChange != null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("ipAddress", StringEx.trimToString(NetworkUtils.getIP(), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("launcher", PLLauncher.isRunning() ? "builtin" : "default");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The check keys are fixed "-" placeholders. The intervals are added only when a response
        // instance exists, and each is formatted with getOffsetAsString.
        try {
            m.put("syncCheck", "-");
            m.put("reboot", "-");
            m.put("updateCheck", "-");
            m.put("offlineCheck", "-");
            m.put("reportCheck", "-");
            m.put("rebootCheck", "-");
            m.put("ntpCheck", "-");
            m.put("rebootFailsafeCheck", "-");
            m.put("clearWebCacheCheck", "-");

            PLResponse r = PLResponse.getInstance();
            if (r != null) {
                m.put("syncInterval", NTPOffsetJob.getOffsetAsString(r.getInterval()));
                m.put("reportInterval", NTPOffsetJob.getOffsetAsString(r.getReportInterval()));
                m.put("commandInterval", NTPOffsetJob.getOffsetAsString(r.getCommandInterval()));
                m.put("upgradeInterval", NTPOffsetJob.getOffsetAsString(r.getUpgradeInterval()));
                m.put("timeInterval", NTPOffsetJob.getOffsetAsString(r.getTimeInterval()));
                m.put("offlineInterval", NTPOffsetJob.getOffsetAsString(r.getOfflineInterval()));
                m.put("rebootInterval", NTPOffsetJob.getOffsetAsString(r.getRebootInterval()));
                m.put("clearWebCacheInterval", NTPOffsetJob.getOffsetAsString(r.getClearWebCacheInterval()));
                m.put("maintenanceInterval", NTPOffsetJob.getOffsetAsString(r.getMaintenanceInterval()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // trimLastResponse(null) throws inside and returns null, so a missing response ends up
            // as "-" through coalesce. The same applies to the three response keys below.
            m.put("lastResponse", JSONObjectEx.coalesce(trimLastResponse(getLastSyncResponse()), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("lastUpdateResponse", JSONObjectEx.coalesce(trimLastResponse(PLUpdateJob.getLastResponse()), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("lastReportResponse", JSONObjectEx.coalesce(trimLastResponse(getLastResponse()), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("lastCommandResponse", JSONObjectEx.coalesce(trimLastResponse(PLCommandJob.getLastResponse()), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("suspendedScreenshots", NumberUtils.trimToString(PLSuspendedScreenshotQueue.getCount(), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("governor", StringEx.trimToString(RuntimeUtils.getCpuGovernor(), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            m.put("governorSpeedup", NumberUtils.trimToString(CpuGovernorService.getInstance().getMaxGovernorPercentage(), "-"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Each online processor index is turned into text, with -1 shown as "?", and the parts
            // are joined with no separator: [0, 1, -1, 3] becomes "01?3". An empty result gives
            // "-", and an exception gives "N/A".
            m.put("onlineProcessors", StringEx.trimToString(CollectionsEx.join(
                    ListsEx.transform(RuntimeUtils.getOnlineProcessors(), new Function<Integer, String>() {
                @Override
                public String apply(Integer input) {
                    if (input == -1) {
                        return "?";
                    }
                    return String.valueOf(input);
                }
            }),""), "-"));
        } catch (Exception e) {
            m.put("onlineProcessors", "N/A");
        }

        try {
            // Weekday taken from the NTP-corrected date.
            m.put("dayOfWeek", WeekDayConstants.create(NTPDate.now()).name());
        } catch (Exception e) {

        }

        return m;
    }

    /**
     * Uses the state captured in go1, not a fresh query. The keys in the set below are passed to
     * JSONObjectEx.filters as exclusions. Returns null when no state has been captured yet or the
     * state produces no JSON.
     */
    private static JSONObject getRunningStateData() {
        PLScreenView.State state = PLReportJob.lastKnownRunningState;

        if (state != null) {
            JSONObject r = state.toJSON();

            if (r != null) {
                Set<String> exclusions = new HashSet<>();
                exclusions.add("id");
                exclusions.add("state");
                exclusions.add("startDate");
                exclusions.add("startNTPDate");
                exclusions.add("startNTPDateOffset");
                exclusions.add("endDate");
                exclusions.add("endNTPDate");
                exclusions.add("endNTPDateOffset");
                exclusions.add("counter");
                exclusions.add("randomizer");
                exclusions.add("views");
                exclusions.add("layers");

                JSONObjectEx.filters(r, exclusions);
            }

            return r;
        }

        return null;
    }

    /**
     * Mostly static device facts, each gathered in its own try so a failing source drops only its
     * key. getParams serializes the result into the deviceInfo field, which is compared as a whole
     * string, so any single change resends all of it.
     */
    static Map<String, Object> getRealDeviceInfo() {
        Map<String, Object> m = new HashMap<>();

        try {
            PLCredentialSourceConstants id = PLCredentials.getSourceForPelnoroID();
            // There is no default case: other credential sources add no key, and a null source
            // throws inside the try and adds nothing.
            switch (id) {
                case WIFI:
                    m.put("sourceForID", "wifi");
                    break;
                case ETHERNET:
                    m.put("sourceForID", "ethernet");
                    break;
                case VIRTUAL_MAC:
                    m.put("sourceForID", "virtual");
                    break;
            }
        } catch (Exception e) {

        }

        try {
            m.put("uuid", PLConfig.getUUID());
        } catch (Exception e) {

        }

        try {
            if (!StringUtils.isEmpty(BuildEx.getSerial())) {
                m.put("serialNumber", BuildEx.getSerial());
            }
        } catch (Exception e) {

        }

        try {
            if (!StringUtils.isEmpty(PhilipsSerialNumber.getSerial())) {
                m.put("serialNumberSku", PhilipsSerialNumber.getSerial());
            }
        } catch (Exception e) {

        }

        try {
            if (VestelSystemCommand.isSupported()) {
                if (!StringUtils.isEmpty(VestelSystemCommand.getLastKnownSerialNumber())) {
                    m.put("serialNumberSku", VestelSystemCommand.getLastKnownSerialNumber());
                } else {
                    VestelSystemCommand.fetchSystemInfo();
                }
            }
        } catch (Exception ignored) {

        }

        try {
            // The precedence is Vestel, then Philips, then Sony. Otherwise "PelnoRo" is used.
            String apiSystem = "PelnoRo";
            if (VestelSystemCommand.isSupported()) {
                apiSystem = "Vestel";
            } else if (PhilipsSystemCommand.isSupported()) {
                apiSystem = "Philips";
            } else if (SonySystemApi.isSupported()) {
                apiSystem = "Sony";
            }
            m.put("apiSystem", apiSystem);
        } catch (Exception ignored) {

        }

        try {
            m.put("clientType", UnitTypeConstants.getUnitTypeFromSystem().code);
        } catch (Exception e) {

        }

        try {
            m.put("clientTypeFromSystemProvider", UnitTypeConstants.getUnitTypeFromSystemProvider().code);
        } catch (Exception e) {

        }

        try {
            m.put("clientTypeFromSystem", UnitTypeConstants.getUnitTypeFromSystem().code);
        } catch (Exception e) {

        }

        try {
            // Configs are sent only when the config file exists; otherwise "-".
            if(FileEx.exists(PLConfig.getFile())) {
                m.put("configs", getConfigs());
            } else {
                m.put("configs", "-");
            }
        } catch (Exception e) {

        }

        try {
            m.put("cleanCheck", AdupsCleaner.getStatus());
        } catch (Exception e) {

        }

        try {
            // A script in the static folder takes priority ("fixed"), then one in the one-shot
            // folder ("fixed-once"); with neither, "dynamic".
            m.put("displayScale", (PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_STATIC, "setDisplayScale.sh").exists() ? "fixed" :
                    PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_ONESHOT, "setDisplayScale.sh").exists() ? "fixed-once" : "dynamic"));
        } catch (Exception e) {

        }

        try {
            TimeZone tz = TimeZone.getDefault();

            if (tz != null) {
                // Three names joined by " / ": the long daylight name, the short daylight name,
                // and the short standard name.
                m.put("timeZone", tz.getDisplayName(true, TimeZone.LONG) + " / " + TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT) + " / " + tz.getDisplayName(false, TimeZone.SHORT));
            }
        } catch (Exception e) {

        }

        try {
            m.put("fingerPrint", Build.FINGERPRINT);
        } catch (Exception e) {

        }

        try {
            m.put("hardwareVersion", android.os.Build.HARDWARE);
        } catch (Exception e) {

        }

        try {
            m.put("manufacturer", android.os.Build.MANUFACTURER);
        } catch (Exception e) {

        }

        try {
            m.put("sdkVersion", Build.VERSION.SDK_INT);
        } catch (Exception e) {

        }

        try {
            m.put("otaUpdated", UnitTypeConstants.isOtaUpdated() ? "yes" : "no");
        } catch (Exception e) {

        }

        try {
            m.put("incrementalVersion", Build.VERSION.INCREMENTAL);
        } catch (Exception e) {

        }

        try {
            // When this system command is supported, its version info supplies firmware and SICP
            // versions, and nothing is added if that info is null. Otherwise the Android release
            // string is used, replaced by the unit-specific firmware string when the unit-type
            // check holds and that string is non-empty.
            if (PhilipsSystemCommand.isSupported()) {
                PhilipsSystemCommand.PhilipsVersionInfo lastKnownVersionInfo = PhilipsSystemCommand.getVersionInfo();
                if (lastKnownVersionInfo != null) {
                    m.put("firmwareVersion", StringEx.trimToString(lastKnownVersionInfo.firmware, "-"));
                    m.put("sicpVersion", StringEx.trimToString(lastKnownVersionInfo.sicp, "-"));
                }
            } else {
                    m.put("firmwareVersion", Build.VERSION.RELEASE);

                    if (UnitTypeConstants.isIadea()) {
                        String value = IadeaSystemCommand.getFirmwareVersion();
                        if (!StringUtils.isEmpty(value)) {
                            m.put("firmwareVersion", value);
                        }
                    }
            }
        } catch (Exception e) {

        }

        try {
            int v = ExoPlayerPool.getMaxNumberOfConcurrentVideos();
            // A value that is not positive is sent as "-".
            m.put("maxNumberOfConcurrentVideos", (v > 0 ? v : "-"));
        } catch (Exception e) {

        }

        try {
            File folder = EnvironmentEx.getExternalStorageDirectory();
            // Path followed by r, w and x flags, with "-" for each missing permission: a folder
            // readable and writable but not executable shows as "(rw-)".
            m.put("externalStorageDirectory", String.format(Locale.ENGLISH, "%s (%s%s%s)",
                    folder.getAbsolutePath(),
                    folder.canRead() ? 'r' : '-',
                    folder.canWrite() ? 'w' : '-',
                    folder.canExecute() ? 'x' : '-'));
        } catch (Exception e) {

        }

        try {
            m.put("externalStorage", PLExternalStorage.toJSON());
        } catch (Exception e) {

        }

        try {
            m.put("filesDirectory", PLStorage.getFolder(PLStorageFolderConstants.FILES).getAbsolutePath());
        } catch (Exception e) {

        }

        try {
            SizeEx size = DisplayEx.getLastKnownDisplaySize();
            if (size != null) {
                // Locale.ENGLISH keeps the format stable, for example "1920x1080 pixels, dpi 160".
                m.put("displaySize", String.format(Locale.ENGLISH, "%dx%d pixels, dpi %d", size.w, size.h, DisplayEx.getDpi()));
                m.put("orientation", size.isPortrait() ? "portrait" : "landscape");
                m.put("resolution", size.toJSON());
            } else {
                m.put("displaySize", "-");
                m.put("orientation", "-");
                m.put("resolution", "-");
            }
        } catch (Exception e) {

        }

        try {
            m.put("modelName", Build.BRAND + " " + Build.MODEL + " (" + Build.PRODUCT + ")");

            if (UnitTypeConstants.isIadea()) {
                String modelName = IadeaSystemCommand.getModel();
                if (!StringUtils.isEmpty(modelName)) {
                    m.put("modelName", modelName);
                }
            }
        } catch (Exception e) {

        }

        try {
            if(!StringUtils.isEmpty(NetworkUtils.getMacAddress(NetworkTypeConstants.ETHERNET))) {
                m.put("ethernetMac", NetworkUtils.getMacAddress(NetworkTypeConstants.ETHERNET));
            } else {
                m.put("ethernetMac", "-");
            }
        } catch (Exception e) {

        }

        try {
            if(!StringUtils.isEmpty(NetworkUtils.getMacAddress(NetworkTypeConstants.WIFI))) {
                m.put("wifiMac", NetworkUtils.getMacAddress(NetworkTypeConstants.WIFI));
            } else {
                m.put("wifiMac", "-");
            }
        } catch (Exception e) {

        }

        try {
            Map<String, Object> networkConfig = NetworkListener.getAsyncConfig();
            // An empty or null config map leaves the key out entirely; a map that converts to
            // empty JSON sends "-".
            if (!MapEx.isEmpty(networkConfig)) {
                JSONObject v = MapEx.toJSON2(networkConfig);
                if (!JSONObjectEx.isEmpty(v)) {
                    m.put("networkConfig", v);
                } else {
                    m.put("networkConfig", "-");
                }
            }
        } catch (Exception ignored) {

        }

        try {
            // Only on wifi. Android returns the SSID wrapped in double quotes, which are stripped,
            // so "Office" in quotes becomes Office. A BSSID that fails MAC validation is replaced
            // by the fixed placeholder. With no wifi info, only wifiBSSID is set, to "-".
            if (NetworkListener.getType() == NetworkTypeConstants.WIFI) {
                if (NetworkListener.getWifiInfo() != null) {
                    m.put("wifiSSID", StringEx.trimPrefix(StringEx.trimSuffix(NetworkListener.getWifiInfo().getSSID(), "\""), "\""));
                    String val = NetworkListener.getWifiInfo().getBSSID();
                    if (!NetworkUtils.isValidMacAddress(val)) {
                        val = "<unknown bssid>";
                    }
                    m.put("wifiBSSID", val);
                } else {
                    m.put("wifiBSSID", "-");
                }
                ScanResult result = NetworkListener.getWifiNetwork();
                if (result != null) {
                    m.put("wifiCapabilities", result.capabilities);
                } else {
                    m.put("wifiCapabilities", "-");
                }

            }
        } catch (Exception ignored) {

        }

        try {
            // Only the keys of the user certificate map, joined with commas, are sent; "-" when
            // there are none.
            m.put("userCerts", StringEx.trimToString(StringUtils.join(WebCertificates.getInstance().getCertificatesContents().keySet(), ", "), "-"));
        } catch (Exception e) {

        }

        try {
            // User agent from the web info that go1 refreshed on the UI thread.
            m.put("webView", PLWebView.getLastKnownWebInfo().get("userAgent"));
        } catch (Exception e) {

        }

        try {
            String installerPackageName = PackageManagerEx.getInstallerPackageName();
            if (!StringUtils.isEmpty(installerPackageName)) {
                m.put("installerPackageName", installerPackageName);
            }
        } catch (Exception ignored) {

        }

        try {
            m.put("availableGovernors", StringEx.trimToString(RuntimeUtils.getAvailableCpuGovernors(), "-"));
        } catch (Exception e) {
            m.put("availableGovernors", "N/A");
        }

        try {
            m.put("availableFrequencies", StringEx.trimToString(RuntimeUtils.getAvailableCpuFrequencies(), "-"));
        } catch (Exception e) {
            m.put("availableFrequencies", "N/A");
        }

        try {
            m.put("systemVersion", Build.VERSION.RELEASE);
            m.put("systemName", "android");
        } catch (Exception ignored) {

        }

        try {
            if (UnitTypeConstants.isPlayport()) {
                // The package list is sent only for one unit type; an exception there gives "N/A".
                m.put("availablePackages", StringEx.trimToString(PackageManagerEx.getAllApps().toJSON(), "-"));
            }
        } catch (Exception e) {
            m.put("availablePackages", "N/A");
        }

        return m;
    }

    /**
     * Takes the latest log errors within the count and size limits, adds all issues from the
     * response when an instance already exists, and serializes the result. Returns null when the
     * text is empty or equals the empty data wrapper, or when anything throws; getParams then
     * sends "-".
     */
    private static String getLatestErrorsVal() {
        try {
            PLLog.Snapshot tmp = PLLog.getInstance().getLatestErrors(MAX_LATEST_ERRORS_COUNT, MAX_LATEST_ERRORS_SIZE);

            if (PLResponse.peekInstance() != null) {
                tmp.add(PLResponse.getInstance().getAllIssues());
            }

            String r = StringUtils.trimToEmpty(tmp.toStringValue(100));
            if (!StringUtils.isEmpty(r) && !StringUtils.equals(r, "{\"data\":{}}")) {
                return r;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * JSON list of the filtered apps; null on failure, which getParams turns into "-".
     */
    private static String getInstalledVersionsVal() {
        try {
            return PackageManagerEx.getOurApps(PackageManagerEx.predicateOurFilteredApps).toJSON();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the live response's region or channel differs from the values last accepted by the
     * server. Example: a stored regionID "12" and a live region 15 give true. With no response or
     * no baseline it returns false, so nothing triggers before the first accepted report. Any
     * exception also gives false.
     */
    public static boolean isReportingOnChanges() {
        try {
            PLResponse r = PLResponse.getInstance();
            if (r == null || lastReportedParams == null) {
                return false;
            }

            if (r.getRegionID() != NumberUtils.parseInt(lastReportedParams.get("regionID"))) {
                return true;
            } else if (r.getChannelID() != NumberUtils.parseInt(lastReportedParams.get("channelID"))) {
                return true;
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Starts a new report job through the base class's go, and only when region or channel has
     * changed.
     */
    public static void reportOnChanges() {
        if (isReportingOnChanges()) {
            new PLReportJob().go();
        }
    }

    /**
     * Round-trips through text so that trimLastResponseText can strip keys. A null argument or
     * unparsable text returns null.
     */
    private static JSONObject trimLastResponse(JSONObject json) {
        try {
            return new JSONObject(trimLastResponseText(json.toString()));
        } catch (Exception e) {
            return null;
        }
    }

    // strips bookkeeping keys and empty data from a response; returns the input unchanged if it is not valid JSON
    private static String trimLastResponseText(String r) {
        if (!StringUtils.isEmpty(r)) {
            try {
                JSONObject v = new JSONObject(r);
                v.remove("auth");
                v.remove("success");
                try {
                    // An empty commandList inside a data object removes data. When data is missing
                    // or is an array, getJSONObject throws and the empty catch moves on to the
                    // array check.
                    if (v.getJSONObject("data").getJSONArray("commandList").length() == 0) {
                        v.remove("data");
                    }
                } catch (Exception e) {

                }
                try {
                    // An empty data array is removed too. For example, success, an empty
                    // commandList, and timestamp together reduce to "{}".
                    if (v.getJSONArray("data").length() == 0) {
                        v.remove("data");
                    }
                } catch (Exception e) {

                }
                v.remove("timestamp");
                v.remove("endTimestamp");
                r = v.toString();
            } catch (Exception e) {

            }
        }
        return r;
    }

}
