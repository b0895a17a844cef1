/*
 * Checks an update server for newer packages, downloads and validates the ones this device needs,
 * then passes them to a subclass's updateApps to install. Work runs as a chain of stages, go1,
 * go1a, go2, go3, go4 and go5. Each stage schedules the next on getExecutor(), so the order is
 * fixed and each stage sees the state the one before it left. Each stage sets an ENTER and then an
 * EXIT status and notifies both listener lists. The parsed server reply in data and the cached
 * updates list are shared by all stages. Paths that stop early end in onReadyPending(), directly
 * or through go6.
 */
package com.pelnoro.media_unit.objects;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.InstallMethodConstants;
import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLUpdateAppPackageType;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PLSystemBaseAPI;
import com.pelnoro.media_unit.utils.PLUpdateAllocator;
import com.pelnoro.media_unit.utils.PLUpdates;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnDataQueueProgressListener;
import com.pelnoro.shared.objects.OnLogListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.OnStatusChangedListener;
import com.pelnoro.shared.objects.OnStatusChangedListeners;
import com.pelnoro.shared.objects.OnValidateListener;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.QueueProgressListener;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.NetRequests;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply updateApps and may override the endpoint, the stage hooks go4 to go6, and the
 * firmware hooks.
 */
public abstract class PLUpdateAppsJob extends Job<PLUpdateAppsJob> {
    /**
     * Download queue for the package files; go2 fills it and starts it, and its busy listener
     * moves the job on to go3.
     */
    private final NetRequests queue = new NetRequests();

    /**
     * Static, so it applies to every instance in the process; isDisabled ignores it when the
     * running app is the updater itself.
     */
    public static boolean disabled;

    /**
     * Raw reply body from the last check, which may be null or empty when the request failed;
     * isUpdateDataEmpty reads it.
     */
    public String json;
    /**
     * Static copy of the last reply body, kept as a string so getLastResponse can build a new
     * JSONObject from it on each call.
     */
    private static String lastResponse;

    /**
     * Returns null when no reply has been stored or when the stored text is not valid JSON.
     */
    public static JSONObject getLastResponse() {
        try {
            return lastResponse != null ? new JSONObject(lastResponse) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean installed;
    public boolean updated;

    /**
     * Relative path appended to PLConfig.getUpdateServer(); getEndpoint returns it and can be
     * overridden.
     */
    protected final String UPDATE_ENDPOINT = ("/api/unit/1.0/getPackages.JSON.php");

    public String getEndpoint() {
        return UPDATE_ENDPOINT;
    }

    /**
     * Builds the check URL from the server, the endpoint and query parameters merged by
     * URI.createURL. currentVersions carries the installed apps as JSON, clientMac carries
     * screenid, and clientRevision carries the build number of the installed media_unit version.
     */
    public String getURL() {
        String link = PLConfig.getUpdateServer()
                + getEndpoint();

        HashMap<String, String> params = new HashMap<>();

        params.put("release", "update");
        params.put("currentVersions", PackageManagerEx.getOurApps().toJSON());
        params.put("clientType", UnitTypeConstants.getUnitType().getCode());
        params.put("clientMac", screenid);
        params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion("com.pelnoro.media_unit"))));
        params.put("clientMilieu", "android");
        return URI.createURL(link, params);
    }

    /**
     * The updater package is never disabled, so it can still update the others while the static
     * flag is set.
     */
    private boolean isDisabled() {
        if (PLAppConstants.UPDATER.getCode().equalsIgnoreCase(ContextEx.getInstance().getPackageName()))
            return false;
        return disabled;
    }

    /**
     * Screen ID filled in by go1; isInitialized needs it to be non-empty, and getURL sends it as
     * clientMac.
     */
    public String screenid;

    /**
     * Parsed server reply; it stays at its earlier value, which may be null, when the body is
     * empty or fails to parse.
     */
    public Response data;

    public boolean isUpdateAvailable() {
        return !CollectionsEx.isEmpty(getUpdates());
    }

    public boolean isUpdateDataEmpty() {
        return StringUtils.isEmpty(json);
    }

    /**
     * True only when there are updates and the file of every one of them already exists on disk,
     * meaning nothing is left to download.
     */
    public boolean isUpdatePending() {
        if (isUpdateAvailable()) {
            List<PLUpdateAppPackage> updates = getUpdates();
            int count = CollectionsEx.count(updates, new Predicate<PLUpdateAppPackage>() {
                @Override
                public boolean apply(PLUpdateAppPackage item) {
                    return item.getFile().exists();
                }
            });
            return count == updates.size();
        }
        return false;
    }

    public boolean isUpdateInstalled() {
        return installed;
    }

    /**
     * Lazily filtered view of data.packages, built by getUpdates and reassigned by go5; after the
     * first build, later changes to data do not rebuild it.
     */
    private List<PLUpdateAppPackage> updates;

    /**
     * Returns null when there is no reply or it lists no packages. Otherwise it keeps packages
     * that PLUpdates supports and whose offered version differs, ignoring case, from the installed
     * one; a package with no version is always kept. For example, installed "2.1" against offered
     * "2.1" is dropped, while against "2.2" it is kept.
     */
    public List<PLUpdateAppPackage> getUpdates() {
        if (data == null || CollectionsEx.isEmpty(data.packages))
            return null;

        if (updates == null) {
            updates = ListsEx.filter(data.packages, new Predicate<PLUpdateAppPackage>() {
                @Override
                public boolean apply(PLUpdateAppPackage pluap) {
                    if (!PLUpdates.isUpdateSupported(pluap))
                        return false;

                    if (PLUpdateAppsJob.this.getClass() == PLUpdateAppsJob.class && (pluap.appType == PLUpdateAppPackageType.FIRMWARE)) {
                        return false;
                    }

                    if (!StringUtils.isEmpty(pluap.version))
                        return !StringUtils.equalsIgnoreCase(PackageManagerEx.getVersion(pluap.packageName), pluap.version);

                    return true;
                }
            });
        }

        // Set on every call: true when the server listed packages but none of them is needed,
        // meaning the device is already up to date.
        updated = !CollectionsEx.isEmpty(data.packages) && updates.size() == 0;

        return updates;
    }

    /**
     * Read again on each progress event, so a listener set after go2 has started still gets later
     * events.
     */
    private QueueProgressListener downloaderProgressListener;

    public void setDownloaderProgressListener(QueueProgressListener downloaderProgressListener) {
        this.downloaderProgressListener = downloaderProgressListener;
    }

    public HttpResponse response;

    /**
     * Parsed form of the server reply: a status code, an optional error text and the package list.
     */
    public static class Response {
        public PLServerStatusConstants status;
        public String errorMsg;

        public List<PLUpdateAppPackage> packages = new ArrayList<>();

        Response() {

        }

        Response(JSONObjectEx jsonObject) {
            this();
            onDataJSON(jsonObject);
        }

        /**
         * Writes only a "data" array of packages; status and errorMsg are left out, so an empty
         * list gives "{}". The list is copied before it is walked.
         */
        public String toJSON() {
            JSONObject object = new JSONObject();

            if (!ListsEx.isEmpty(packages)) {

                try {
                    JSONArray array = new JSONArray();

                    object.put("data", array);

                    for (PLUpdateAppPackage pkg : new ArrayList<>(packages))
                        array.put(pkg.toJSON());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return object.toString();
        }

        /**
         * Adds packages to the existing list rather than replacing it. "errorMsgs" wins over
         * "errorMsg" when present, and either is used only if it holds a string. If a
         * JSONException is thrown partway, the fields set up to that point are kept.
         */
        public void onDataJSON(JSONObjectEx jsonObject) {
            try {
                this.status = PLServerStatusConstants.get(jsonObject.getInt("status"));

                if (jsonObject.has("data")) {
                    List<JSONObjectEx> dataObjectList = jsonObject.getJSONObjects("data");
                    for (JSONObjectEx data : dataObjectList) {
                        packages.add(new PLUpdateAppPackage(data));
                    }
                }

                if (jsonObject.has("errorMsgs")) {
                    if (jsonObject.isString("errorMsgs"))
                        this.errorMsg = jsonObject.getString("errorMsgs");
                } else if (jsonObject.has("errorMsg")) {
                    if (jsonObject.isString("errorMsg"))
                        this.errorMsg = jsonObject.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stages come in ENTER and EXIT pairs; listeners are told on each change and read the current
     * value from the job's status field.
     */
    public enum StatusConstants {
        INITIALIZING,
        CHECKING_ENTER,
        CHECKING_EXIT,
        DOWNLOADING_ENTER,
        DOWNLOADING_EXIT,
        VERIFYING_ENTER,
        VERIFYING_EXIT,
        INSTALLING_ENTER,
        INSTALLING_EXIT,
        PREPARING_ENTER,
        PREPARING_EXIT,
    }

    /**
     * Current stage; go5 reads it to avoid sending INSTALLING_ENTER twice.
     */
    public StatusConstants status = StatusConstants.INITIALIZING;

    public OnStatusChangedListeners<PLUpdateAppsJob> OnStatusChangedListeners = new OnStatusChangedListeners();
    public OnStatusChangedListeners<PLUpdateAppsJob> OnStatusChangedListenersOnUI = new OnStatusChangedListeners(true);

    /**
     * Passing null clears every UI listener rather than removing a single one.
     */
    public void setOnStatusChangedListenerOnUI(OnStatusChangedListener<PLUpdateAppsJob> l) {
        if (l == null)
            OnStatusChangedListenersOnUI.clear();
        else
            OnStatusChangedListenersOnUI.add(l);
    }

    public OnLogListeners<PLUpdateAppsJob> OnLogListeners = new OnLogListeners(true);

    private final String TAG = PLUpdateAppsJob.class.getName();

    /**
     * The job can only run once a screen ID has been obtained.
     */
    protected boolean isInitialized() {
        return !StringUtils.isEmpty(screenid);
    }

    /**
     * Checks the media unit, launcher and system provider packages in that order, logging and
     * returning false at the first one missing.
     */
    public static boolean hasAllApps() {

        if (!PackageManagerEx.contains(PLAppConstants.MEDIA_UNIT.getCode())) {
            Log.d("PLUpdateAppsJob", "Media unit not found");
            return false;
        }

        if (!PackageManagerEx.contains(PLAppConstants.LAUNCHER.getCode())) {
            Log.d("PLUpdateAppsJob", "Launcher not found");
            return false;
        }

        if (!PackageManagerEx.contains(PLAppConstants.SYSTEM_PROVIDER.getCode())) {
            Log.d("PLUpdateAppsJob", "System provier not found");
            return false;
        }

        return true;
    }

    /**
     * Emulator and generic Android units are not updated; if the unit type can't be read, this
     * also returns false.
     */
    public static boolean isSupported() {
        try {
            switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
                case ANDROID_EMULATOR:
                case ANDROID_GENERIC:
                    return false;
                default:
                    return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    protected void go1() {
        Log.d(TAG, "go.1");
        // The screen ID arrives through a callback, so the job continues from inside it. An empty
        // value leaves any earlier screenid unchanged.
        PLSystemBaseAPI.getScreenID(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "go.1b");
                if (!StringUtils.isEmpty(s))
                    screenid = s;

                getExecutor().execute(PLUpdateAppsJob.this::go1a);
            }
        });
    }

    /**
     * Each guard ends the job through onReadyPending without any status change, so listeners never
     * see CHECKING_ENTER on these paths.
     */
    protected void go1a() {
        Log.d(TAG, "go.1a");
        if (!isSupported()) {
            onReadyPending();
            return;
        }

        if (isDisabled()) {
            onReadyPending();
            return;
        }

        Log.d(TAG, "go.2");
        if (!isInitialized()) {
            onReadyPending();
            return;
        }

        Log.d(TAG, "go.3");
        status = StatusConstants.CHECKING_ENTER;

        OnStatusChangedListeners.onStatusChanged(this);
        OnStatusChangedListenersOnUI.onStatusChanged(this);

        // The pending-apps folder must exist and be shared before any download target inside it is
        // written.
        FileEx.mkdirs(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS));
        PLStorage.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS));

        String url = getURL();

        OnLogListeners.onLog(String.format(Locale.ENGLISH, "Requesting update from %s", url));

        HttpRequest request = new HttpRequest();
        request.url = url;
        request.name = "update";

        HttpResponse response = null;
        try {
            // Blocking GET that follows redirects; a thrown failure leaves response null, and this
            // is handled below as an empty body.
            response = request.getWithRedirects();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Update url : " + url);

        if (response != null)
            Log.d(TAG, "Update response : " + response.toHeaderJSON());
        if (response != null)
            Log.d(TAG, "Update response : " + response.statusCode);

        String body = HttpResponse.getBody(response);

        this.response = response;
        this.lastResponse = body;
        this.json = body;

        Log.d(TAG, "Update data : " + this.json);
        Log.d(TAG, "go.4");

        // With no body there is nothing to parse, so data keeps its earlier value and go2 runs
        // with it; with no earlier reply, go2 finds no update and moves on to go3.
        if (StringUtils.isEmpty(json)) {
            Log.d(TAG, "go.5");
            getExecutor().execute(() -> {
                this.status = StatusConstants.CHECKING_EXIT;

                OnStatusChangedListeners.onStatusChanged(this);
                OnStatusChangedListenersOnUI.onStatusChanged(this);

                go2();
            });
            return;
        }

        try {
            OnLogListeners.onLog("Parsing data!");
            final JSONObject jsonObject = new JSONObject(json);
            data = new Response(new JSONObjectEx(jsonObject));

            OnLogListeners.onLog(String.format(Locale.ENGLISH, "Received json status : %s", data.status));

            Log.d(TAG, "go.6");

            // Only a bad-config reply changes the job: its server message goes into the inherited
            // error field, and the job still goes on to go2.
            if (data.status != null)
            switch (data.status) {
                case ERR_BAD_CONFIG: {
                    error = data.errorMsg;
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after both a good parse and a JSONException, so a malformed reply still reaches
        // go2, with data left unchanged.
        getExecutor().execute(() -> {
            this.status = StatusConstants.CHECKING_EXIT;
            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);

            go2();
        });
    }

    /**
     * Files already on disk are not downloaded again, and addOnce keeps a duplicate request out of
     * the queue.
     */
    private void enqueue(HttpRequest request) {
        if (request.target.exists())
            return;

        queue.addOnce(request);
    }

    protected abstract void updateApps(List<PLUpdateAppPackage> updates, EnumSet<InstallMethodConstants> methods);

    /**
     * Returns null when every update is valid; otherwise it gives text such as "Found invalid
     * packages : a 1.2, b 3.0".
     */
    public String getError() {
        if (!isUpdateValid()) {
            return String.format("Found invalid packages : %s",
                    StringUtils.join(ListsEx.transform(getInvalidUpdates(), new Function<PLUpdateAppPackage, Object>() {
                        @Override
                        public Object apply(PLUpdateAppPackage item) {
                            return String.format("%s %s", item.packageName, item.version);
                        }
                    }), ", "));
        }

        return null;
    }

    /**
     * Logs each invalid package both to the system log and to the job's log listeners before
     * returning false.
     */
    public boolean isUpdateValid() {
        List<PLUpdateAppPackage> invalid = getInvalidUpdates();
        if (!ListsEx.isEmpty(invalid)) {
            for (PLUpdateAppPackage item : invalid) {
                try {
                    Log.w(TAG, String.format(Locale.ENGLISH, "App is not valid for this system: %s %s",
                            item.packageName, item.version));
                    OnLogListeners.onLog(String.format(Locale.ENGLISH, "App is not valid for this system: %s %s",
                            item.packageName, item.version));
                } catch (Exception e) {

                }
            }

            return false;
        }

        return true;
    }

    /**
     * When set, getInvalidUpdates returns null, so every package passes the validity check.
     */
    private boolean allowUnsafeDowngrade;

    public void setAllowUnsafeDowngrade(boolean allowUnsafeDowngrade) {
        this.allowUnsafeDowngrade = allowUnsafeDowngrade;
    }

    /**
     * Packages flagged valid by the server skip the local check. The result is null, not an empty
     * list, when nothing is invalid.
     */
    public List<PLUpdateAppPackage> getInvalidUpdates() {

        if (allowUnsafeDowngrade)
            return null;

        List<PLUpdateAppPackage> result = null;
        List<PLUpdateAppPackage> packages = getUpdates();

        if (!ListsEx.isEmpty(packages)) {
            for (PLUpdateAppPackage item : packages) {
                if (!item.valid)
                    if (!PLUpdates.isUpdateValid(item)) {
                        if (result == null)
                            result = new ArrayList<>();

                        result.add(item);
                    }
            }
        }

        return result;
    }

    /**
     * Counts only packages whose file is still missing. For example, 50 MB still to download gives
     * the 200 MB floor, while 300 MB gives 300 MB.
     */
    protected long getUpdatesSize() {
        long size = 0;

        List<PLUpdateAppPackage> packages = getUpdates();

        for (PLUpdateAppPackage item : packages) {
            if (item.getFile().exists())
                continue;

            size += item.size;
        }

        // Reserve at least 200 MB
        return Math.max(209715200, size);
    }

    /**
     * With nothing to install, or any invalid package, downloading is skipped and the job goes
     * straight to go3, which then does no verification.
     */
    protected void go2() {
        Log.d(TAG, "go2");
        if (!isUpdateAvailable() || !isUpdateValid()) {
            getExecutor().execute(this::go3);
            return;
        }

        status = StatusConstants.DOWNLOADING_ENTER;

        OnStatusChangedListeners.onStatusChanged(this);
        OnStatusChangedListenersOnUI.onStatusChanged(this);

        PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS);
        FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS));

        // When the space needed is more than the free space in the pending folder,
        // PLUpdateAllocator's truncate is called before the downloads are queued.
        if (getUpdatesSize() > FileEx.getAvailableSize(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS))) {
            PLUpdateAllocator.getInstance().truncate();
        }

        List<PLUpdateAppPackage> updates = getUpdates();

        // Packages whose file already exists are skipped, so a run that was cut off picks up only
        // what is still missing.
        for (PLUpdateAppPackage update : updates) {

            if (update.getFile().exists())
                continue;

            HttpRequest request = new HttpRequest();
            request.checksum = update.checksum;
            request.name = update.packageName;
            request.url = update.downloadURL;
            request.target = update.getFile();

            // Runs on each downloaded file. Any failure logs a message and returns false, and the
            // checksum and version checks also delete the file first.
            request.OnValidateListeners.add(new OnValidateListener() {
                @Override
                public boolean isValid(File file) {
                    PackageManager packageManager = ApplicationEx.getInstance().getApplicationContext().getPackageManager();

                    // Compares the file's MD5 hex with the server checksum, case-sensitively; with
                    // no checksum given, this step is skipped.
                    if (!StringUtils.isEmpty(update.checksum)) {
                        String hex = FileEx.getMD5(file);

                        if (!StringUtils.equals(hex, update.checksum)) {
                            String message = String.format(Locale.ENGLISH,  "Mismatching checksum: %s had checksum %s, expected %s", update.packageName, hex, update.checksum);

                            OnLogListeners.onLog(message);
                            Log.w(TAG, message);

                            FileEx.deleteFile(file);

                            return false;
                        }
                    }

                    if (update.appType == PLUpdateAppPackageType.APP) {
                        PackageInfo packageInfo = null;

                        try {
                            // The archive must parse as an APK with a package name; otherwise a
                            // null result is turned into an exception so both cases share the same
                            // handler.
                            packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                            if (packageInfo == null || StringUtils.isEmpty(packageInfo.packageName))
                                throw new NullPointerException();
                        } catch (Exception e) {
                            String message = String.format(Locale.ENGLISH, "Mismatching internal checksum for %s",update.packageName);

                            OnLogListeners.onLog(message);
                            Log.w(TAG, message);

                            FileEx.deleteFile(file);

                            return false;
                        }

                        // The APK's own versionName must match the offered version, ignoring case,
                        // so a mislabelled file is rejected.
                        if (!StringUtils.isEmpty(update.version))
                            if (!StringUtils.equalsIgnoreCase(packageInfo.versionName, update.version)) {
                                String message = String.format(Locale.ENGLISH, "Mismatching version number: %s had version %s, expected %s", update.packageName, packageInfo.versionName, update.version);

                                OnLogListeners.onLog(message);
                                Log.w(TAG, message);

                                FileEx.deleteFile(file);

                                return false;
                            }

                        return true;
                    } else if (update.appType == PLUpdateAppPackageType.FIRMWARE) {
                        // Firmware is checked through the package's own file, and package types
                        // other than APP and FIRMWARE pass without checks.
                        return isFirmwareFileOk(update, update.getFile());
                    } else
                        return true;
                }
            });

            enqueue(request);
        }

        queue.OnDataQueueProgressListeners.add((OnDataQueueProgressListener) (count, number, availableBytes, totalBytes, sumAvailableBytes, sumTotalBytes) -> {
            QueueProgressListener listener = downloaderProgressListener;
            if (listener != null) {
                listener.onProgress(count, number, availableBytes, totalBytes, sumAvailableBytes, sumTotalBytes);
            }
        });

        // When the queue is no longer busy, the job sets DOWNLOADING_EXIT and moves on to go3. It
        // does this on the executor, whatever the result of the downloads.
        queue.OnBusyListeners.addOnce(new OnReadyListener<NetRequests>() {
            @Override
            public void onReady(NetRequests requests) {
                getExecutor().execute(() -> {
                    status = StatusConstants.DOWNLOADING_EXIT;

                    OnStatusChangedListeners.onStatusChanged(PLUpdateAppsJob.this);
                    OnStatusChangedListenersOnUI.onStatusChanged(PLUpdateAppsJob.this);

                    go3();
                });
            }
        });

        queue.go();
    }

    /**
     * Checks the package signature with RecoverySystem and no progress listener. With a null
     * certificate file, RecoverySystem uses the device's default keys, and any exception counts as
     * invalid.
     */
    protected boolean isFirmwareFileOk(PLUpdateAppPackage update, File file) {

        try {
            RecoverySystem.verifyPackage(file, null, null);
            return true;
        } catch (Exception e) {

            String message = String.format(Locale.ENGLISH, "Firmware package was found invalid for %s", update.packageName);

            OnLogListeners.onLog(message);
            Log.w(TAG, message);

            return false;
        }

    }

    /**
     * Verification runs only when every file is present. An updatable package with a zero-length
     * file fails the job and ends it without VERIFYING_EXIT or go4.
     */
    private void go3() {
        Log.d(TAG, "go3");
        if (isUpdateAvailable() && isUpdateValid()) {
            if (isUpdatePending()) {
                Log.d(TAG, "go3.in");
                status = StatusConstants.VERIFYING_ENTER;

                OnStatusChangedListeners.onStatusChanged(this);
                OnStatusChangedListenersOnUI.onStatusChanged(this);

                List<PLUpdateAppPackage> updates = ListsEx.filter(getUpdates(), new Predicate<PLUpdateAppPackage>() {
                    @Override
                    public boolean apply(PLUpdateAppPackage pluap) {
                        return isAppUpdatable(pluap.packageName);
                    }
                });

                for (PLUpdateAppPackage update : updates) {

                    // Opens up the file and its folder permissions so that the installing process
                    // can read them.
                    FileEx.setGlobalPermission(update.getFile());
                    FileEx.setGlobalPermissions(update.getFile().getParentFile());

                    if (FileEx.length(update.getFile()) == 0) {

                        String message = String.format(Locale.ENGLISH,  "App package was not found for %s", update.packageName);

                        OnLogListeners.onLog(message);
                        Log.w(TAG, message);

                        this.success = false;

                        onReadyPending();

                        return;
                    }
                }
            }
        }

        // Also set when there was nothing to verify, so success here means "no failure found"
        // rather than "something was installed".
        this.success = true;

        getExecutor().execute(() -> {
            status = StatusConstants.VERIFYING_EXIT;

            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);

            go4();
        });
    }

    public boolean success;

    /**
     * Together with manual, picks the install methods that go5 passes to updateApps.
     */
    public boolean boot;
    public boolean manual;

    /**
     * Converts a stored uptime deadline into wall-clock time. For example, at 1000 s of uptime
     * with a stored 1600 s, the date is 600 s from now. A value not later than the current uptime
     * gives null, and IAdea units always give null.
     */
    public static Date getScheduledRebootIfUpdateUnsuccessful() {
        if (UnitTypeConstants.isIadea())
            return null;

        long reboot = FileEx.readLong(PLStorage.getFile(PLStorageFolderConstants.DATA, "reboot-update.dat"));

        if (reboot > SystemClock.elapsedRealtime())
            return new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + reboot);

        return null;
    }

    /**
     * Extra hop on the executor before installing; subclasses can override it to add a step.
     */
    protected void go4() {
        Log.d(TAG, "go4");
        getExecutor().execute(this::go5);
    }

    /**
     * Each guard hands off to go6 on the UI thread. The full path calls updateApps and does not
     * call go6 itself.
     */
    protected void go5() {
        Log.d(TAG, "go5");
        if (!isUpdateAvailable()) {
            Log.w(TAG, "Installation skipped, not available");
            ThreadEx.runOnUIThread(this::go6);
            return;
        }

        if (!isUpdateValid()) {
            Log.w(TAG, "Installation skipped, invalid packages");
            ThreadEx.runOnUIThread(this::go6);
            return;
        }

        if (!isUpdateDownloaded()) {
            Log.w(TAG, "Installation skipped, not downloaded");
            ThreadEx.runOnUIThread(this::go6);
            return;
        }

        Log.d(TAG, "go5.in");

        // Sends INSTALLING_ENTER only when the stage changes, so running go5 again does not notify
        // twice.
        if (status != StatusConstants.INSTALLING_ENTER) {
            status = StatusConstants.INSTALLING_ENTER;

            OnStatusChangedListeners.onStatusChanged(this);
            OnStatusChangedListenersOnUI.onStatusChanged(this);
        }

        EnumSet<InstallMethodConstants> methods;

        // With neither manual nor boot set, methods is null rather than an empty set.
        if (manual && boot)
            methods = EnumSet.of(InstallMethodConstants.MANUAL, InstallMethodConstants.BOOT);
        else if (manual)
            methods = EnumSet.of(InstallMethodConstants.MANUAL);
        else if (boot)
            methods = EnumSet.of(InstallMethodConstants.BOOT);
        else
            methods = null;

        PLSystemAPI.sendPong(300000L);

        FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.APPS));
        FileEx.setGlobalPermissions(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS));

        // Replacing the cached list means the getUpdates() call below returns only updatable
        // packages.
        updates = ListsEx.filter(updates, new Predicate<PLUpdateAppPackage>() {
            @Override
            public boolean apply(PLUpdateAppPackage pluap) {
                return isAppUpdatable(pluap.packageName);
            }
        });

        updateApps(getUpdates(), methods);
    }

    /**
     * The resources, watchdog, installer and updater packages are never installed here. On Sony
     * units, only the media unit and the Sony updater pass, so the launcher, for example, is
     * rejected there.
     */
    protected boolean isAppUpdatable(String packageName) {
        if (PLAppConstants.RESOURCES.getCode().equalsIgnoreCase(packageName))
            return false;

        if (PLAppConstants.WATCH_DOG.getCode().equalsIgnoreCase(packageName))
            return false;

        if (PLAppConstants.INSTALLER.getCode().equals(packageName))
            return false;

        if (PLAppConstants.UPDATER.getCode().equals(packageName))
            return false;

        if (UnitTypeConstants.isSony()) {
            if (PLAppConstants.MEDIA_UNIT.getCode().equals(packageName))
                return true;

            if (PLAppConstants.SONY_UPDATER.getCode().equals(packageName))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Calls PLUpdateAllocator's alloc before ending the job, after a skipped install.
     */
    protected void go6() {
        Log.d(TAG, "go6");
        PLUpdateAllocator.getInstance().alloc();

        onReadyPending();
    }

    /**
     * Default with no firmware update; subclasses may override it.
     */
    protected PLUpdateAppPackage getFirmwareUpdate() {
        return null;
    }

    protected boolean isUpdateFirmwarePending() {
        return false;
    }

    /**
     * Every stage hop in this class goes through this executor.
     */
    @Override
    protected Executor getExecutor() {
        return networkExecutor;
    }

    /**
     * True when no updatable package has a file of zero length as reported by FileEx.length;
     * packages excluded by isAppUpdatable are not checked.
     */
    public boolean isUpdateDownloaded() {
        return ListsEx.isEmpty(ListsEx.filter(ListsEx.filter(getUpdates(), new Predicate<PLUpdateAppPackage>() {
            @Override
            public boolean apply(PLUpdateAppPackage pluap) {
                return isAppUpdatable(pluap.packageName);
            }
        }), new Predicate<PLUpdateAppPackage>() {
            @Override
            public boolean apply(PLUpdateAppPackage item) {
                return FileEx.length(item.getFile()) == 0;
            }
        }));
    }

}
