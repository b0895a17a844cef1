/*
 * Runs one sync pass of the unit against the sync server as a chain of steps, most of them posted
 * to the network executor: go1 loads cached data, and go2 fetches the response (or reads a static
 * override file), parses it and reacts to its status. go5 then either runs the media path or skips
 * to the tail. The media path downloads and validates metadata, common media and files, retrying
 * every 20 seconds up to five times while the server still reports pending jobs, then installs
 * certificates and records timestamps. The tail persists accepted responses, applies time zone,
 * locale, cache purge and experimental options (reload, reboot, ADB, forced crash, place change),
 * and finally notifies listeners. Static fields carry the last response and state across runs;
 * getLastState, isDirty and other classes read them.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSyncJobStatusConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.LocaleUtils;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnBusyListeners;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnInfoListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.OnStatusChangedListeners;
import com.pelnoro.shared.objects.PLFileMetaData;
import com.pelnoro.shared.objects.QueueProgressListener;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.TimeComponents;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Each instance is a single run; its per-run flags and data are copied into the static last*
 * fields and the saved files as the chain proceeds.
 */
public class PLSyncJob extends Job<PLSyncJob> {
    private static final String TAG = "PLSyncJob";
    /**
     * Number of extra download passes go11 allows while the server still reports pending jobs;
     * each retry is scheduled with a delay of 20000, so a run can add five such waits.
     */
    private static final int RETRIES = 5;
    /**
     * Set by go2 for most error statuses and cleared on SUCCESS, at which point
     * PLReportJob.lastReportedParams is reset as well.
     */
    public static boolean isPendingInitialData;
    /**
     * Response parsed from the shared sync file by loadInitialData; only clearLastSavedData resets
     * it.
     */
    public static PLResponse initialData;
    /**
     * Fired from go16 on the sync executor once a run has passed every step; the UI variant is
     * fired later, in onReady.
     */
    public static OnBusyListeners<PLSyncJob> OnSyncListeners = new OnBusyListeners<>();
    public static OnBusyListeners<PLSyncJob> OnSyncListenersOnUI = new OnBusyListeners<>(true);
    /**
     * Fired by onData with this job whenever the finished response's status is anything but
     * NO_CHANGE.
     */
    public static OnChangedListeners<PLSyncJob> OnChangedListeners = new OnChangedListeners<>();
    /**
     * Fired in go2 right after a body parses, before any status handling, so listeners already see
     * this job's data and the static last status.
     */
    public static OnChangedListeners<PLSyncJob> OnResponseAvailableListeners = new OnChangedListeners<>();
    public static OnChangedListeners<PLSyncJob> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    /**
     * Fired with a null source the first time getLastSavedData fills the cache from disk.
     */
    public static OnChangedListeners<PLSyncJob> OnDataAvailableListenersOnUI = new OnChangedListeners<>(true);

    /**
     * Cleared in onReady after the first completed run. While it is true, a changed syncStartTime
     * does not trigger a reload, and getLastState reports the first-run flag.
     */
    private static boolean isFirstRun = true;
    /**
     * Per-run flags set from downloader results. go11 retries while isWaitingForServer,
     * isWaitingForServerMetaJobs or isWaitingForServerFileJobs is set, and go13 copies them into
     * the static last* fields.
     */
    public boolean isWaitingForServer;
    public boolean isWaitingForServerFileJobs;
    public boolean isWaitingForServerMetaJobs;
    public boolean isWaitingForServerAvail;
    /**
     * Result of the most recent MediaValidator pass in this run; the pass after file downloads in
     * go10a replaces the one from go8.
     */
    public boolean isAnyInvalid;
    /**
     * Raw response body, written verbatim to the sync files in go15 when the status is SUCCESS or
     * ERR_AUTH_LOGIN.
     */
    public String responseText;
    public int retries = RETRIES;
    public PLActivationCode activationCode = null;
    public PLSyncJobStatusConstants status = PLSyncJobStatusConstants.INITIALIZING;
    /**
     * When true, getURL omits the incremental parameters, so the request carries no modifiedDate
     * or orig* values.
     */
    public boolean forced = false;
    public PLResponse data = null;
    public OnStatusChangedListeners<PLSyncJob> OnStatusChangedListeners = new OnStatusChangedListeners<>();
    public OnStatusChangedListeners<PLSyncJob> OnStatusChangedListenersOnUI = new OnStatusChangedListeners<>(true);
    public OnInfoListeners<PLSyncJob> OnInfoListenersOnUI = new OnInfoListeners<>(true);
    /**
     * When true, go15d and go15g never reload or reboot, but the option values are still recorded.
     */
    public boolean health = false;
    /**
     * Snapshot of the most recent run, written in go2 and go13 and read by getLastState across
     * jobs.
     */
    public static String lastStatusDetailedMessage;
    public static boolean lastIsWaitingForServer;
    public static boolean lastIsWaitingForServerFileJobs;
    public static boolean lastIsWaitingForServerMetaJobs;
    public static boolean lastIsAnyInvalid;
    /**
     * In-memory cache of the saved response. getLastSavedData fills it lazily and go15 replaces
     * it; clear and clearLastSavedData drop it.
     */
    private static PLResponse lastSavedData;
    private QueueProgressListener downloaderProgressListener;
    /**
     * Update parameters captured when getURL built this run's request; go15g compares them with
     * the new response's parameters to detect a place change.
     */
    private UpdateParams updateParams;
    public static String lastSyncStartTime;
    public static PLServerStatusConstants lastStatus;
    /**
     * Last seen reloadOnSync and rebootOnSync values; a different value on a later sync triggers a
     * reload or reboot. Both start at 0, so a non-zero value on the first sync also counts as new.
     */
    public static int lastReloadOnSync;
    public static int lastRebootOnSync;
    public static String syncUrl;
    /**
     * dateForLastSync is first set when a body parses and again in go13 when the data is active;
     * dateForLastChange moves on SUCCESS, in go13 and in onData.
     */
    public static NTPDate lastRequestDate;
    public static NTPDate lastResponseDate;
    public static NTPDate dateForLastSync;
    public static NTPDate dateForLastChange;
    /**
     * Read from the response's endTimestamp; left unchanged when that key is missing or not
     * numeric.
     */
    public static double timestampForLastSync;

    /**
     * Jobs hold wifi and wake locks while running, with the wake lock timeout set to 60000.
     */
    public PLSyncJob() {
        wifiLocks = true;
        wakeLocks = true;
        wakeLockTimeout = 60000;
    }

    public static boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Reads a status code stored as an integer in app_sync.txt; returns null when the file is
     * absent.
     */
    public static PLServerStatusConstants getLastStatus() {
        File file = PLStorage.getFile(PLStorageFolderConstants.FILES, "app_sync.txt");
        if (file.exists()) {
            return PLServerStatusConstants.get(FileEx.readInt(file));
        }
        return null;
    }

    /**
     * Drops the cached response and deletes both the shared and internal copies of app_sync.json,
     * but leaves initialData in place; clearLastSavedData also resets that.
     */
    public static void clear() {
        lastSavedData = null;
        FileEx.deleteFile(getFile());
        FileEx.deleteFile(getLocalFile());
    }

    public static PLResponse getLastSavedData() {
        return getLastSavedData(true);
    }

    /**
     * Null when no saved response can be loaded.
     */
    public static UpdateParams getLastSavedUpdateParams() {
        PLResponse data = getLastSavedData();
        return data != null ? data.updateParams : null;
    }

    /**
     * True only once a response is in memory; this does not read the disk.
     */
    public static boolean hasLoadedInitialData() {
        return lastSavedData != null;
    }

    /**
     * Conditional transition: moves to 'to' only when the current status is 'from'. The downloader
     * callbacks call it twice in onReady, ENTER to the middle state and then to EXIT, so listeners
     * see every stage in order even when onBusy never fired.
     */
    private void setStatus(final PLSyncJobStatusConstants to, final PLSyncJobStatusConstants from) {
        if (status == from) setStatus(to);
    }

    /**
     * Notifies both listener sets only on a real change, so repeated calls with the same status
     * stay silent.
     */
    private void setStatus(final PLSyncJobStatusConstants status) {
        if (this.status != status) {
            this.status = status;

            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);
        }
    }

    public void setDownloaderProgressListener(final QueueProgressListener downloaderProgressListener) {
        this.downloaderProgressListener = downloaderProgressListener;
    }

    /**
     * When this file exists, go2 uses its content as the response instead of making a request.
     */
    public static File getStaticFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, "app_static_sync.json");
    }

    /**
     * Shared copy in the FILES folder; getLocalFile is the internal copy that getLastSavedData
     * reads first.
     */
    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, "app_sync.json");
    }

    public static File getLocalFile() {
        return PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "app_sync.json");
    }

    public static String getLocalStoragePrefix() {
        return PLStorage.getFolder(PLStorageFolderConstants.FILES).toString();
    }

    @Override
    public void go() {
        // The sync service is told about the busy change only after the base job has started.
        super.go();
        PLSyncService.onBusyChanged();
    }

    /**
     * Loads the saved response at most once. The internal copy is preferred; when it is missing,
     * the shared copy is read and also copied into the internal folder for next time. With canLoad
     * false, only the cache is returned. Empty or unparsable files leave the cache null, the error
     * is printed, and null is returned.
     */
    public static PLResponse getLastSavedData(boolean canLoad) {
        if (lastSavedData == null && canLoad) {
            try {
                File file = getLocalFile();
                if (!file.exists()) {
                    file = getFile();
                    if (file.exists()) {
                        FileEx.copyFile(getFile(), getLocalFile());
                    }
                }

                // If neither file exists, the fallback file has length 0, so nothing is parsed.
                if (file.length() > 0) {
                    String content = FileEx.readString(file);
                    if (!StringUtils.isEmpty(content)) {
                        JSONObject obj = new JSONObject(content);
                        final PLResponse data = new PLResponse(new JSONObjectEx(obj));
                        // Only the first result is kept and announced; an existing cache is never
                        // replaced here, although validate still runs on the parsed data.
                        if (lastSavedData == null) {
                            lastSavedData = data;
                            OnDataAvailableListenersOnUI.onChanged(null);
                        }
                        data.validate();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return lastSavedData;
    }

    public static void clearLastSavedData() {
        initialData = null;
        lastSavedData = null;
        FileEx.deleteFile(getFile());
        FileEx.deleteFile(getLocalFile());
    }

    /**
     * Parses the shared sync file once; later calls keep the first result until clearLastSavedData
     * runs.
     */
    public static void loadInitialData() {
        if (initialData == null) {
            final File file = PLSyncJob.getFile();
            if (FileEx.exists(file)) {
                initialData = new PLResponse(file);
            }
        }
    }

    public static File getLastDataFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "last-sync.dat");
    }

    public static File getLastServerFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "last-server.dat");
    }


    public static Date getLastResponse() {
        return lastResponseDate != null ? lastResponseDate.toDate() : null;
    }

    @Override
    protected void go1() {
        Log.d("PLSyncJob", "go1");

        loadInitialData();
        getExecutor().execute(this::go2);
    }

    /**
     * Fetches and classifies the sync response. An empty URL (the unit has no id) or an empty body
     * skips straight to go5, where the media steps can still run on the last saved data when the
     * state is dirty.
     */
    private void go2() {
        Log.d("PLSyncJob", "go2");

        final String url = getURL();
        if (StringUtils.isEmpty(url)) {
            getExecutor().execute(this::go5);
            return;
        }

        // Stamped before the static-file check, so it is set even when no request is made.
        lastRequestDate = NTPDate.now();
        String body = null;
        if (FileEx.exists(getStaticFile())) {
            body = FileEx.readString(getStaticFile());
            responseText = body;
        } else {
            // perform request
            PLLog.Entry entry = new PLLog.Entry(PLLog.EntryKind.NETWORK);
            // The duration added to the entry below is measured from the entry's own date, so it
            // covers the request.
            HttpRequest request = new HttpRequest();
            request.name = "sync";
            request.url = url;

            HttpResponse response = null;
            try {
                // A thrown request leaves response null, which the checks below treat as a failed
                // request.
                response = request.getWithRedirects();
            } catch (Exception ex) {
            }

            // Only a 200 yields a body. Other codes are only logged and leave body null, so the
            // run falls through to go5.
            if (HttpResponse.getStatusCode(response) == 200) {
                body = HttpResponse.getBody(response);
                responseText = body;
                syncUrl = response.url;
            } else if (response != null && HttpResponse.getStatusCode(response) == 0) {
                Log.d(TAG, String.format("Sync request status %s", response.statusCode));
            } else if (response != null) {
                Log.d(TAG, String.format("Sync request status %s", response.statusCode));
            }
            // Logging errors are ignored so that they cannot stop the sync; a null response is
            // logged with status 0.
            try {
                entry.timings.states.add((int) DateUtils.diff(entry.date, NTPDate.now()));

                entry.size = 0;
                entry.name = request.name;
                entry.requestURL = url;
                entry.status = response != null ? response.statusCode : 0;

                entry.timings.ended = new NTPDate();
                entry.message = entry.getMessage();

                PLLog.getInstance().add(entry);
            } catch (Exception ex) {
            }
        }

        Log.d("PLSyncJob", "Url = " + url);
        Log.d(TAG, "Sync url : " + url);

        if (StringUtils.isEmpty(body)) {
            Log.d(TAG, "Sync is empty");

            getExecutor().execute(this::go5);
            return;
        }
        Log.d(TAG, "Sync is non-empty");

        lastResponseDate = NTPDate.now();
        try {
            dateForLastSync = NTPDate.now();

            Log.d(TAG, "Parsing sync.1");

            // A parse error jumps to the outer catch, which still continues with go5; data keeps
            // whatever it held before.
            JSONObject obj = new JSONObject(body);

            Log.d(TAG, "Parsing sync.1a");

            JSONObjectEx json = new JSONObjectEx(obj);
            data = new PLResponse(json);

            Log.d(TAG, "Parsing sync.2");
            try {
                timestampForLastSync = obj.getDouble("endTimestamp");
            } catch (Exception ex) {
            }

            lastStatus = data.status;
            lastStatusDetailedMessage = data.statusDetailedMessage;

            Log.d(TAG, "Parsing sync.3 : " + lastStatus);

            OnResponseAvailableListeners.onChanged(this);

            /**
             * If the activation code instance is available, consume it now.
             */
            if (PLActivationCode.instance != null) {
                // These statuses consume the pending activation code on the UI thread: SUCCESS,
                // NO_CHANGE, ERR_LOCKED and ERR_DOES_NOT_EXIST. Any other status leaves the code
                // pending.
                switch (data.status) {
                    case SUCCESS:
                    case NO_CHANGE:
                    case ERR_LOCKED:
                    case ERR_DOES_NOT_EXIST:
                        ThreadEx.runOnUIThread(PLActivationCode::consumeInstance);
                        break;
                }
            }

            lastStatus = data.status;
            lastStatusDetailedMessage = data.statusDetailedMessage;

            Log.d(TAG, "Sync status = " + data.status);

            switch (data.status) {
                case SUCCESS:
                    if (isPendingInitialData) {
                        isPendingInitialData = false;
                        PLReportJob.lastReportedParams = null;
                    }
                    break;

                // Login refused: the saved response files are deleted and a fresh activation code
                // is requested synchronously on this thread. The return avoids a second go5, and
                // go15 later writes this ERR_AUTH_LOGIN response back to the sync files.
                case ERR_AUTH_LOGIN:
                    isPendingInitialData = true;
                    clear();

                    requestActivationCode();

                    getExecutor().execute(this::go5);
                    return;

                case NO_CHANGE:
                    PLLog.d("SYNC: NO_CHANGE");
                    break;

                case ERR_BAD_CONFIG:
                    isPendingInitialData = true;
                    PLLog.e("SYNC: ERR_BAD_CONFIG");
                    break;

                case ERR_MISSING_PARAM:
                    isPendingInitialData = true;
                    PLLog.e("SYNC: ERR_MISSING_PARAM");
                    break;

                case ERR_LOCKED:
                    isPendingInitialData = true;
                    PLLog.e("SYNC: Playlist locked");
                    break;

                // Starts an auth job and, with a delay of 2000 after it reports ready, repeats go2
                // on this job's executor. Returning here means go5 is not reached until that
                // repeat.
                case ERR_MISSING_CREDENTIALS:
                    PLLog.e("SYNC: Missing credentials");
                    isPendingInitialData = true;

                    PLAuthJob authJob = new PLAuthJob();
                    authJob.OnBusyListeners.add(new OnReadyListener<PLAuthJob>() {
                        @Override
                        public void onReady(final PLAuthJob job) {
                            ThreadEx.runOnExecutor(PLSyncJob.this.getExecutor(), () -> PLSyncJob.this.go2(), 2000);
                        }
                    });
                    authJob.go();
                    return;

                case ERR_DOES_NOT_EXIST:
                    isPendingInitialData = true;
                    PLLog.e("SYNC: ERR_DOES_NOT_EXIST");
                    break;

                default:
                    PLLog.e("SYNC: Unknown sync error " + data.status);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getExecutor().execute(this::go5);
    }

    /**
     * Chooses between the full media path (go6) and the tail (go15). isDirty checks the state that
     * getLastState builds from the statics go2 has just updated: any status other than NO_CHANGE,
     * the waiting and invalid flags, and the first-run flag.
     */
    private void go5() {
        Log.d("PLSyncJob", "go5");

        if (!isDirty()) {
            go15();
            return;
        }

        go6();
    }

    /**
     * Downloads metadata for the active data, which is this run's SUCCESS response or else the
     * saved one. This is also where go11's retries re-enter, so each retry resets the status to
     * METADATA_ENTER.
     */
    private void go6() {
        Log.d("PLSyncJob", "go6");

        setStatus(PLSyncJobStatusConstants.METADATA_ENTER);

        // download metadata
        MediaDownloaderMeta metaDownloader = new MediaDownloaderMeta(getActiveData(this));
        if (downloaderProgressListener != null) {
            metaDownloader.OnDataQueueProgressListenersOnUI.add((done, total, size, delta, speed, estimated) -> {
                // Checked again inside the callback because the listener may be replaced or
                // cleared after registration.
                if (downloaderProgressListener != null) {
                    downloaderProgressListener.onProgress(done, total, size, delta, speed, estimated);
                }
            });
        }
        metaDownloader.OnBusyListenersOnUI.add(new OnBusyListener<MediaDownloader>() {
            @Override
            public void onBusy(MediaDownloader source) {
                setStatus(PLSyncJobStatusConstants.METADATA, PLSyncJobStatusConstants.METADATA_ENTER);
            }

            @Override
            public void onReady(MediaDownloader source) {
                Log.d("PLSyncJob", "go6.ready");

                isWaitingForServerMetaJobs = source.isWaitingForServer;
                isWaitingForServerAvail = source.isWaitingForServerAvail;
                setStatus(PLSyncJobStatusConstants.METADATA, PLSyncJobStatusConstants.METADATA_ENTER);
                setStatus(PLSyncJobStatusConstants.METADATA_EXIT, PLSyncJobStatusConstants.METADATA);

                getExecutor().execute(PLSyncJob.this::go7);
            }

            @Override
            public void onDispose(final MediaDownloader source) {
            }
        });
        metaDownloader.go();
    }

    private void go7() {
        go8();
    }

    /**
     * Validates the active data after metadata and records whether any item is invalid; go9 is
     * called directly on the validator's callback rather than posted to the executor.
     */
    private void go8() {
        Log.d("PLSyncJob", "go8");

        MediaValidator validator = new MediaValidator(getActiveData(this));
        validator.OnBusyListeners.add(new OnReadyListener<MediaValidator>() {
            @Override
            public void onReady(MediaValidator source) {
                isAnyInvalid = source.isAnyInvalid();
                Log.d(TAG, "isAnyInvalid = " + isAnyInvalid);

                go9();
            }
        });
        validator.go();
    }

    /**
     * Downloads common media for the active data; only when its downloader reports ready does the
     * chain move on to go10.
     */
    private void go9() {
        Log.d("PLSyncJob", "go9");

        setStatus(PLSyncJobStatusConstants.COMMON_ENTER);

        // download common media
        MediaDownloaderCommon downloader = new MediaDownloaderCommon(getActiveData(this));
        downloader.OnBusyListeners.add(new OnBusyListener<MediaDownloader>() {
            @Override
            public void onBusy(MediaDownloader source) {
                setStatus(PLSyncJobStatusConstants.COMMON, PLSyncJobStatusConstants.COMMON_ENTER);
            }

            @Override
            public void onReady(MediaDownloader source) {
                // The file downloader's result in go10 later overwrites this value.
                isWaitingForServerFileJobs = source.isWaitingForServer;
                setStatus(PLSyncJobStatusConstants.COMMON, PLSyncJobStatusConstants.COMMON_ENTER);
                setStatus(PLSyncJobStatusConstants.COMMON_EXIT, PLSyncJobStatusConstants.COMMON);

                getExecutor().execute(PLSyncJob.this::go10);
            }

            @Override
            public void onDispose(final MediaDownloader source) {
            }
        });
        if (downloaderProgressListener != null) {
            downloader.OnDataQueueProgressListenersOnUI.add((done, total, size, delta, speed, estimated) -> {
                if (downloaderProgressListener != null) {
                    downloaderProgressListener.onProgress(done, total, size, delta, speed, estimated);
                }
            });
        }
        downloader.go();
    }

    /**
     * Downloads the files of the active data and then posts go10a once the downloader reports
     * ready.
     */
    private void go10() {
        Log.d("PLSyncJob", "go10");
        setStatus(PLSyncJobStatusConstants.DOWNLOADING_ENTER);

        MediaDownloaderFile fileDownloader = new MediaDownloaderFile(getActiveData(this));
        if (downloaderProgressListener != null) {
            fileDownloader.OnDataQueueProgressListenersOnUI.add((done, total, size, delta, speed, estimated) -> {
                if (downloaderProgressListener != null) {
                    downloaderProgressListener.onProgress(done, total, size, delta, speed, estimated);
                }
            });
        }
        fileDownloader.OnBusyListenersOnUI.add(new OnBusyListener<MediaDownloader>() {
            @Override
            public void onBusy(MediaDownloader source) {
                setStatus(PLSyncJobStatusConstants.DOWNLOADING, PLSyncJobStatusConstants.DOWNLOADING_ENTER);
            }

            @Override
            public void onReady(MediaDownloader source) {
                isWaitingForServerFileJobs = source.isWaitingForServer;
                setStatus(PLSyncJobStatusConstants.DOWNLOADING, PLSyncJobStatusConstants.DOWNLOADING_ENTER);
                setStatus(PLSyncJobStatusConstants.DOWNLOADING_EXIT, PLSyncJobStatusConstants.DOWNLOADING);

                getExecutor().execute(PLSyncJob.this::go10a);
            }

            @Override
            public void onDispose(final MediaDownloader source) {
            }
        });

        fileDownloader.go();
    }

    /**
     * Revalidates after the file downloads; this result replaces the one from go8 in isAnyInvalid.
     */
    private void go10a() {
        Log.d("PLSyncJob", "go10a");

        MediaValidator validator = new MediaValidator(getActiveData(this));
        validator.OnBusyListeners.add(new OnReadyListener<MediaValidator>() {
            @Override
            public void onReady(MediaValidator source) {
                isAnyInvalid = source.isAnyInvalid();
                Log.d(TAG, "isAnyInvalid = " + isAnyInvalid);

                go11();
            }
        });
        validator.go();
    }

    /**
     * Example: with retries at 5 and the meta downloader still waiting, the flags are cleared and
     * go6 is scheduled with a delay of 20000. After five such passes retries is 0, and the run
     * proceeds to go12 even if the server is still waiting, keeping the flags from the last pass.
     */
    private void go11() {
        if (isWaitingForServer || isWaitingForServerMetaJobs || isWaitingForServerFileJobs) {
            if (retries > 0) {
                retries--;
                isWaitingForServer = false;
                isWaitingForServerMetaJobs = false;
                isWaitingForServerFileJobs = false;
                ThreadEx.runOnExecutor(getExecutor(), PLSyncJob.this::go6, 20000);
                return;
            }
        }
        go12();
    }

    /**
     * Installs CA certificates carried by this run's response, not the saved one; failures are
     * printed and the chain continues.
     */
    private void go12() {
        Log.d("PLSyncJob", "go12");

        try {
            Log.d(TAG, "Initializing installing certs");

            if (data != null) {
                Log.d(TAG, "Preparing installing certs");

                Map certs = data.getCerts();
                if (!MapEx.isEmpty(certs)) {
                    Log.d(TAG, "Installing certs " + StringUtils.join(certs.keySet(), ","));
                    PLSystemAPI.installCaCerts(certs);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        getExecutor().execute(this::go13);
    }

    private void go13() {
        Log.d("PLSyncJob", "go13");

        // isWaitingForServer was only ever cleared by go11, so it is rebuilt here from the meta
        // and file flags before being published.
        isWaitingForServer = isWaitingForServerFileJobs || isWaitingForServerMetaJobs;
        lastIsWaitingForServerFileJobs = isWaitingForServerFileJobs;
        lastIsWaitingForServerMetaJobs = isWaitingForServerMetaJobs;
        lastIsWaitingForServer = isWaitingForServer;
        lastIsAnyInvalid = isAnyInvalid;

        // isActiveData accepts SUCCESS and ERR_AUTH_LOGIN, while dateForLastChange moves only on
        // SUCCESS.
        if (isActiveData()) dateForLastSync = NTPDate.now();
        if (PLResponse.getStatus(data) == PLServerStatusConstants.SUCCESS) {
            dateForLastChange = NTPDate.now();
        }

        go14();
    }

    private void go14() {
        getExecutor().execute(this::go15);
    }

    /**
     * Persists the raw body to the shared, internal and data-folder files for SUCCESS and
     * ERR_AUTH_LOGIN, making it the cache for the next run. Any other status, or no parsed
     * response, leaves the saved data untouched.
     */
    private void go15() {
        Log.d("PLSyncJob", "go15");

        final PLServerStatusConstants status = PLResponse.getStatus(data);
        if (status != null) {
            switch (status) {
                case SUCCESS:
                case ERR_AUTH_LOGIN:
                    Log.d("PLSyncJob", "go15!");
                    lastSavedData = data;
                    PLStorage.writeString(getFile(), responseText);
                    PLStorage.writeString(getLocalFile(), responseText);
                    FileEx.writeString(getLastDataFile(), responseText);
                    break;
            }
        }

        go15a();
    }

    /**
     * Applies the response's time zone and locale on the UI thread, falling back to English when
     * no locale is given, then returns to the executor.
     */
    private void go15a() {
        Log.d("PLSyncJob", "go15a");

        ThreadEx.runOnUIThread(() -> {
            final TimeZone timeZone = PLResponse.getTimeZone(data);
            if (timeZone != null) {
                PLSystemAPI.setSystemTimezone(timeZone, true);
            }
            final Locale locale = PLResponse.getLocale(data);
            if (locale != null) {
                LocaleUtils.setLocale(locale);
            }
            else {
                LocaleUtils.setLocale(Locale.ENGLISH);
            }

            getExecutor().execute(PLSyncJob.this::go15b);
        });
    }

    private void go15b() {
        Log.d("PLSyncJob", "go15a");

        getExecutor().execute(PLSyncJob.this::go15c);
    }

    /**
     * Purges the storage cache only when PLStoragePurger reports the purge place as stale.
     */
    private void go15c() {
        Log.d("PLSyncJob", "go15c");

        if (PLStoragePurger.isPurgePlaceStale()) {
            Log.d("PLSyncJob", "go15c.2");
            PLStoragePurger.purgeCache();
        }

        getExecutor().execute(PLSyncJob.this::go15d);
    }

    /**
     * Either the adb or the debug option enables ADB; otherwise ADB is disabled. An exception
     * while reading the options skips both, and the chain continues.
     */
    private void go15e() {
        try {
            if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("adb")) {
                PLSystemAPI.enableADB();
            } else if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("debug")) {
                // same as above
                PLSystemAPI.enableADB();
            } else {
                PLSystemAPI.disableADB();
            }

        } catch (Exception ex) {
        }

        getExecutor().execute(PLSyncJob.this::go15f);
    }

    /**
     * A crash is requested only when crashOnRevision equals this build number; a read failure
     * leaves crash false.
     */
    private void go15f() {
        boolean crash = false;
        try {
            crash = PLResponse.getInstance().getExperimentalOptions().getInt("crashOnRevision") == VersionEx.getBuildNumber(PackageManagerEx.getVersion());
        } catch (Exception ignore) {
        }

        // thrown outside the try so that it stays unhandled
        if (crash) {
            throw new RuntimeException("Throwing unhandled exception due to experimental option crashOnRevision.");
        }

        getExecutor().execute(PLSyncJob.this::go15g);
    }

    /**
     * Compares channel, region and realm from the parameters used for this request with those of
     * the current response. Any difference reloads the app and returns before go16, so this run's
     * completion listeners are not fired. The check is skipped when health is set or either side
     * lacks update parameters.
     */
    private void go15g() {
        try {
            if (!health && updateParams != null && PLResponse.getInstance().updateParams != null) {
                final UpdateParams params = PLResponse.getInstance().updateParams;
                if (params.origChannel != updateParams.origChannel || params.origRegion != updateParams.origRegion || !StringUtils.equals(params.origRealm, updateParams.origRealm)) {
                    PLSystemAPI.reload("Place has changed", true);
                    return;
                }
            }
        } catch (Exception ignore) {
        }

        getExecutor().execute(PLSyncJob.this::go16);
    }

    /**
     * Runs after go15c; the chain order is go15c, go15d, go15e, go15f, go15g, go16. A reload or
     * reboot happens only when the option value differs from the last one seen and elapsed
     * playtime exceeds 600000; otherwise it is only logged. The new value is recorded either way,
     * so a skipped request is not retried.
     */
    private void go15d() {
        Log.d("PLSyncJob", "go15d");

        // Any exception, such as a missing response instance, skips the rest of this block,
        // including recording the new values.
        try {
            int value = PLResponse.getInstance().getExperimentalOptions().getInt("reloadOnSync");
            if (!health && value != lastReloadOnSync) {
                if (ApplicationEx.elapsedPlaytime() > 600000L) {
                    Log.d(TAG, "Found new reloadOnSync, reloading");
                    PLSystemAPI.reload("Requested by sync", true);
                } else {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Found new reloadOnSync of %d, aborted (%d)", value, ApplicationEx.elapsedPlaytime()));
                }
            }
            lastReloadOnSync = value;

            value = PLResponse.getInstance().getExperimentalOptions().getInt("rebootOnSync");
            if (!health && value != lastRebootOnSync) {
                if (ApplicationEx.elapsedPlaytime() > 600000L) {
                    Log.d(TAG, "Found new rebootOnSync, restarting");
                    PLSystemAPI.reboot("Requested by sync");
                } else {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Found new rebootOnSync of %d, aborted (%d)", value, ApplicationEx.elapsedPlaytime()));
                }
            }
            lastRebootOnSync = value;

            TimeComponents tc = PLResponse.getSyncStartTime();
            final String startTime = tc != null ? tc.toString() : null;
            // A changed syncStartTime reloads the app except on the first run, when the value is
            // only recorded.
            if (!health && !isFirstRun && !StringUtils.equals(lastSyncStartTime, startTime)) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Found new syncStartTime of %s, restarting", startTime));
                PLSystemAPI.reload("Requested by sync", true);
            }
            lastSyncStartTime = startTime;

            // norebootschedule drops the reboot schedule from this run's response; a null data
            // throws here and the catch swallows it.
            if (data.getExperimentalOptions().getBool("norebootschedule")) {
                data.reboot = null;
            }
        } catch (Exception ignore) {
        }

        getExecutor().execute(PLSyncJob.this::go15e);
    }

    /**
     * Final step: notifies OnSyncListeners on the executor thread, then hands completion to the
     * base job.
     */
    private void go16() {
        OnSyncListeners.onReady(this);

        onReadyPending();
    }

    @Override
    protected void onReady() {
        isFirstRun = false;

        if (this.data != null) {
            onData(this.data);
        }

        OnSyncListenersOnUI.onReady(this);

        super.onReady();

        ThreadEx.runOnUIThread(PLSyncService::onBusyChanged, 5000L);
    }

    /**
     * Builds the activation URL with the unit id stripped of dashes; 'new' is sent as an empty
     * parameter.
     */
    public String getAccessTokenURL() {
        final String url = PLConfig.getSyncServer() + "/unit/activation/activation.JSON.php";
        final HashMap<String, String> params = new HashMap<>();
        params.put("mac", PLCredentials.getPelnoRoID().replaceAll("-", ""));
        params.put("clientType", UnitTypeConstants.getUnitType().code);
        params.put("new", "");
        return URI.createURL(url, params);
    }

    /**
     * Runs synchronously on the caller's thread. A valid existing instance is kept. Otherwise the
     * server is asked for a code, and the body and its status code are saved in the data folder.
     * The result is either a SUCCESS code built from the data object or a code carrying only the
     * error status. An empty body or any exception leaves activationCode null.
     */
    private void requestActivationCode() {
        activationCode = PLActivationCode.getInstance();

        try {
            if (activationCode == null || !activationCode.isValid()) {
                String url = PLConfig.getSyncServer() + "/api/unit/" + PLConfig.getSyncVersion() + "/getActivation.JSON.php";
                final HashMap<String, String> params = new HashMap<>();
                params.put("mac", StringUtils.replaceAll(PLCredentials.getPelnoRoID(), "-", ""));
                // Emulators report the emulator unit type rather than the detected one.
                if (SysUtils.isEmulator()) {
                    params.put("clientType", UnitTypeConstants.ANDROID_EMULATOR.code);
                } else {
                    params.put("clientType", UnitTypeConstants.getUnitType().code);
                }
                params.put("clientMilieu", "android");
                params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
                params.put("accessToken", PLCredentials.getClientSalt());
                params.put("new", "");

                HttpRequest req = new HttpRequest();
                req.name = "activation key";
                req.url = url;
                req.params = params;

                // the parameters hold the access token, so only the base url is logged
                Log.d(TAG, "Activation request : " + url);
                HttpResponse resp = req.get();

                String body = HttpResponse.getBody(resp);
                if (!StringUtils.isEmpty(body)) {
                    PLStorage.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "last-request-activationcode.dat"), body);

                    JSONObject jo = new JSONObject(body);
                    JSONObjectEx obj = new JSONObjectEx(jo);
                    final PLServerStatusConstants code = PLServerStatusConstants.get(obj.getInt("status"));
                    PLStorage.writeInt(PLStorage.getFile(PLStorageFolderConstants.DATA, "last-request-activationcode.txt"), code.getCode());

                    switch (code) {
                        case SUCCESS:
                            activationCode = new PLActivationCode(PLServerStatusConstants.SUCCESS, obj.getJSONObject("data"));
                            ThreadEx.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    PLDpmsService.getInstance().add(false, 600000);
                                }
                            });
                            break;
                        default:
                            activationCode = new PLActivationCode(code);
                            PLLog.e(String.format("Could not acquire activation code (%s)", obj.getString("statusDetailedMessage")));
                            break;
                    }
                } else {
                    activationCode = null;
                }

            }
        } catch (Exception ex) {
            activationCode = null;
            ex.printStackTrace();
        }
    }

    /**
     * Called from onReady. On SUCCESS it updates the change date, syncs the startup sound, sets
     * the time zone and reports the changes; every status except NO_CHANGE then fires the changed
     * listeners.
     */
    private void onData(final PLResponse data) {
        if (data == null)
            return;

        if (data.status == PLServerStatusConstants.SUCCESS) {
            dateForLastChange = new NTPDate();
            if (PLSound.isSupported()) {
                // The startup marker file keeps a 'link' metadata entry, and the sound is copied
                // only when its link differs from the recorded one. When the sound is not
                // downloaded yet, or the response has no sounds at all, the marker is emptied
                // instead.
                File startupMarker = PLSound.getFile(PLSoundConstants.STARTUP);
                if (data.sounds != null) {
                    PLSound startupSound = data.sounds.get(PLSoundConstants.STARTUP);
                    if (startupSound != null && !startupSound.link.equals(PLFileMetaData.getString(startupMarker, "link"))) {
                        if (startupSound.exists()) {
                            PLFileMetaData.put(startupMarker, "link", startupSound.link);
                            FileEx.copyFileAsync(startupSound.getFile(), PLSound.getFile(PLSoundConstants.STARTUP));
                        } else {
                            FileEx.writeStringAsync(startupMarker, "");
                        }
                    }
                } else {
                    FileEx.writeStringAsync(startupMarker, "");
                }
            }

            TimeZone tz = data.getTimeZone();
            if (tz != null) {
                PLSystemAPI.setSystemTimezone(tz);
            }

            PLReportJob.reportOnChanges();
        }

        if (data.status != PLServerStatusConstants.NO_CHANGE) {
            OnChangedListeners.onChanged(this);
            OnChangedListenersOnUI.onChanged(this);
        }
    }

    public String getURL() {
        return getURL(getLastSavedUpdateParams());
    }

    /**
     * Also records updateParams for go15g. Returns null when the unit has no id, which makes go2
     * skip the request.
     */
    private String getURL(final UpdateParams updateParams) {
        this.updateParams = updateParams;

        if (StringUtils.isEmpty(PLCredentials.getPelnoRoID())) {
            return null;
        }

        final String url = String.format(Locale.ENGLISH, "%s/api/unit/%s/getSync.JSON.php", PLConfig.getSyncServer(), PLConfig.getSyncVersion());

        final HashMap<String, String> params = new HashMap<>();
        params.put("clientMac", PLCredentials.getPelnoRoID().replaceAll("-", ""));
        params.put("clientVersion", PackageManagerEx.getVersion());
        params.put("clientHash", StringEx.trimToString(PLCredentials.getClientHash(), "no"));
        params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        params.put("clientMilieu", "android");

        // Incremental parameters are sent only for an unforced sync whose saved parameters name no
        // server or the current one, compared ignoring case. Example: a modifiedDate of 0 and an
        // origChannel of -1 are left out, while an origChannel of 3 is sent as "3".
        if (updateParams != null && !forced && (StringUtils.isEmpty(updateParams.server) || StringUtils.equalsIgnoreCase(updateParams.server, PLConfig.getSyncServer()))) {
            if (updateParams.modifiedDate != 0) params.put("modifiedDate", String.valueOf(updateParams.modifiedDate));

            if (updateParams.origChannel != -1) params.put("origChannel", String.valueOf(updateParams.origChannel));
            if (updateParams.origRegion != -1) params.put("origRegion", String.valueOf(updateParams.origRegion));
            if (!StringUtils.isEmpty(updateParams.origRealm)) params.put("origRealm", updateParams.origRealm);

            if (updateParams.origRevision != 0) params.put("origRevision", String.valueOf(updateParams.origRevision));
        }

        return URI.createURL(url, params);
    }

    @Override
    protected Executor getExecutor() {
        return networkExecutor;
    }

    public static Executor getSyncExecutor() {
        return networkExecutor;
    }

    /**
     * Prefers this job's response only when it is a SUCCESS; otherwise it falls back to the saved
     * response, which may be loaded from disk or be null.
     */
    public static PLResponse getActiveData(PLSyncJob job) {
        if (job != null && job.data != null && job.data.status == PLServerStatusConstants.SUCCESS) {
            return job.data;
        }
        return getLastSavedData();
    }

    public static PLSyncJobState getLastState() {
        final PLSyncJobState state = new PLSyncJobState();
        // NO_CHANGE is not carried into the state, so an unchanged response alone leaves the
        // status unset.
        if (lastStatus != null && lastStatus != PLServerStatusConstants.NO_CHANGE) state.status = lastStatus;
        if (lastIsWaitingForServer) state.isWaitingForServerJobs = true;
        if (lastIsWaitingForServerMetaJobs) state.isWaitingForServerMetaJobs = true;
        if (lastIsWaitingForServerFileJobs) state.isWaitingForServerFileJobs = true;
        if (lastIsAnyInvalid) state.isAnyInvalid = true;
        if (isFirstRun) state.isFirstRun = true;
        return state;
    }

    public static boolean isDirty() {
        return !PLSyncJobState.isEmpty(getLastState());
    }

    /**
     * True for SUCCESS and ERR_AUTH_LOGIN, the same statuses go15 persists.
     */
    private boolean isActiveData() {
        try {
            final PLServerStatusConstants status = PLResponse.getStatus(data);
            if (status != null) {
                switch (status) {
                    case SUCCESS:
                    case ERR_AUTH_LOGIN:
                        return true;
                    default:
                        break;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }
}
