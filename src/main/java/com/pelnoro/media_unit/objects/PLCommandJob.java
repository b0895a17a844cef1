package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLLogSourceConstants;
import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.sound.SoundPlayer;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.ArrayList;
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
 * Fetches the pending remote commands from the sync server and hands each one to its handler.
 * Every command answers through a PLCommandResponseCallback to the response URL it came with.
 */
public class PLCommandJob extends Job<PLCommandJob> {

    private static final String TAG = PLCommandJob.class.getSimpleName();
    private static final String COMMANDS_ENDPOINT = "/api/unit/%s/getCommands.JSON.php";
    // time given to the answer to reach the server before the app goes away
    private static final int ANSWER_DELAY = 5000;

    public static NTPDate lastRequestDate;
    public static NTPDate lastResponseDate;
    private static String lastResponse;

    /**
     * The last commands response body as JSON; null when there is none yet or it is not valid
     * JSON.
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

    @Override
    protected Executor getExecutor() {
        return networkExecutor;
    }

    private static String getURL() {
        final String url = String.format(Locale.ENGLISH, "%s" + COMMANDS_ENDPOINT, PLConfig.getSyncServer(), PLConfig.getSyncVersion());

        final HashMap<String, String> params = new HashMap<>();
        params.put("clientMac", PLCredentials.getPelnoRoID().replaceAll("-", ""));
        params.put("clientVersion", PackageManagerEx.getVersion());
        params.put("clientHash", StringEx.trimToString(PLCredentials.getClientHash(), "no"));
        params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
        params.put("clientMilieu", "android");

        return URI.createURL(url, params);
    }

    @Override
    protected void go1() {
        if (StringUtils.isEmpty(PLCredentials.getPelnoRoID())) {
            onReadyPending();
            return;
        }

        final String url = getURL();
        lastRequestDate = NTPDate.now();

        PLLog.Entry entry = new PLLog.Entry(PLLog.EntryKind.NETWORK);
        HttpRequest request = new HttpRequest();
        request.name = "remote commands";
        request.url = url;

        HttpResponse response = null;
        try {
            response = request.getWithRedirects();
        } catch (Exception ex) {
        }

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

        if (HttpResponse.getStatusCode(response) == 200) {
            lastResponse = HttpResponse.getBody(response);
            lastResponseDate = NTPDate.now();

            JSONObject json = getLastResponse();
            JSONObject data = json != null ? json.optJSONObject("data") : null;
            JSONArray commands = data != null ? data.optJSONArray("commandList") : null;
            for (int i = 0; commands != null && i < commands.length(); i++) {
                onCommand(commands.optJSONObject(i));
            }
            isSuccess = json != null;
        } else {
            Log.d(TAG, "Commands request status " + HttpResponse.getStatusCode(response));
        }

        onReadyPending();
    }

    /**
     * A command is {"command": name, "params": {...}, "responseUrl": url}.
     */
    private static void onCommand(JSONObject command) {
        if (command == null) return;

        final String name = command.optString("command");
        final JSONObject params = command.optJSONObject("params") != null ? command.optJSONObject("params") : new JSONObject();
        final PLCommandResponseCallback callback = new PLCommandResponseCallback(command.optString("responseUrl"));

        Log.d(TAG, "Received command " + name);
        try {
            exec(name, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    private static void exec(String name, JSONObject p, ResponseCallback<?> callback) {
        final String url = p.optString("url");
        final int timeout = p.optInt("timeout");

        switch (name) {
            case "sync":
                go(new PLSyncJob(), callback, null);
                break;
            case "update":
                go(new PLUpdateJob(), callback, null);
                break;
            case "otaUpdate":
                OTAUpdater.go(url, p.optString("checksum"), p.optBoolean("forced"));
                callback.onSuccess(true);
                break;
            case "clearCache": {
                PLClearCache job = new PLClearCache();
                job.clearStaticData = p.optBoolean("staticData");
                job.clearApplicationUserData = p.optBoolean("userData");
                go(job, callback, null);
                break;
            }
            case "reload":
                callback.onSuccess(true);
                ThreadEx.runOnUIThread(() -> PLSystemAPI.reload("remote command"), ANSWER_DELAY);
                break;
            case "reboot":
                callback.onSuccess(true);
                ThreadEx.runOnUIThread(() -> PLSystemAPI.reboot("remote command"), ANSWER_DELAY);
                break;

            case "screenshot":
                upload(new PLUploadScreenshotJob(url), callback);
                break;
            case "screenshots":
                new PLUploadScreenshotsJob(url, p.optInt("count", 1), p.optInt("interval")).go();
                callback.onSuccess(true);
                break;
            case "suspendedScreenshot":
                PLSuspendedScreenshotQueue.enqueue(url, p.optInt("count", 1));
                callback.onSuccess(true);
                break;
            case "uploadLogs": {
                PLUploadLogJob job = new PLUploadLogJob(url);
                job.kinds = getEnums(p, "kinds", PLLog.EntryKind.class, EnumSet.noneOf(PLLog.EntryKind.class));
                job.sources = getEnums(p, "sources", PLLogSourceConstants.class, EnumSet.allOf(PLLogSourceConstants.class));
                upload(job, callback);
                break;
            }
            case "uploadLogFiles":
                go(new PLUploadLogFilesJob(url, getList(p, "dates")), callback, null);
                break;
            case "uploadStats":
                upload(new PLUploadStatsJob(url, getList(p, "dates")), callback);
                break;
            case "uploadPlays":
                upload(new PLUploadPlaysJob(url, getList(p, "dates")), callback);
                break;
            case "uploadTracking":
                upload(new PLUploadTrackingJob(url, getList(p, "dates")), callback);
                break;
            case "uploadWebCache":
                upload(new PLUploadWebCacheJob(url), callback);
                break;
            case "uploadFile":
                upload(new PLUploadFileJob(new File(p.optString("path")), url), callback);
                break;

            case "netBenchmark": {
                PLNetBenchmarkJob job = new PLNetBenchmarkJob();
                job.key = p.optString("key", null);
                go(job, callback, j -> PLNetBenchmarkJob.getLastKnownResults() != null ? PLNetBenchmarkJob.getLastKnownResults().toJson() : null);
                break;
            }
            case "diskBenchmark": {
                PLDiskBenchmarkJob job = new PLDiskBenchmarkJob();
                go(job, callback, j -> job.getResults().toJson());
                break;
            }
            case "downloadBenchmark": {
                PLDownloadBenchmarkJob job = new PLDownloadBenchmarkJob(p.optLong("size"), url, timeout);
                go(job, callback, j -> job.result.toJson());
                break;
            }

            case "whoami":
                PLScreenView.getInstance().whoami(timeout);
                callback.onSuccess(true);
                break;
            case "debug":
                PLDebugService.set(p.optBoolean("state"));
                callback.onSuccess(true);
                break;
            case "debugMessage":
                if (timeout > 0) PLDebugService.setTemporaryMessage(p.optString("message"), timeout);
                else PLDebugService.setMessage(p.optString("message"));
                callback.onSuccess(true);
                break;
            case "debugMessage2":
                if (timeout > 0) PLDebugService.setTemporaryMessage2(p.optString("message"), timeout);
                else PLDebugService.setMessage2(p.optString("message"));
                callback.onSuccess(true);
                break;
            case "debugColor":
                if (timeout > 0) PLDebugService.setTemporaryColor(p.optString("color"), timeout);
                else PLDebugService.setColor(p.optString("color"));
                callback.onSuccess(true);
                break;
            case "debugAlpha":
                PLDebugService.setAlpha(p.optInt("alpha"));
                callback.onSuccess(true);
                break;
            case "debugPosition":
                PLDebugService.setPosition(PLDebugService.PositionConstants.get(p.optString("position")));
                callback.onSuccess(true);
                break;

            case "disableItems":
                PLDisabler.getInstance().add(ListsEx.transform(getList(p, "ids"), Integer::valueOf));
                callback.onSuccess(true);
                break;
            case "enableItems":
                PLDisabler.getInstance().remove(ListsEx.transform(getList(p, "ids"), Integer::valueOf));
                callback.onSuccess(true);
                break;
            case "clearDisabledItems":
                PLDisabler.getInstance().clear();
                callback.onSuccess(true);
                break;
            case "analytics":
                PLAnalyticsService.set(p.optBoolean("enabled"));
                callback.onSuccess(true);
                break;
            case "playSound":
                callback.onSuccess(SoundPlayer.playSoundEffect(PLSoundConstants.get(p.optString("sound", PLSoundConstants.STARTUP.getCode()))));
                break;

            case "crash":
                callback.onSuccess(true);
                ThreadEx.runOnUIThread(PLSystemAPI::crash, ANSWER_DELAY);
                break;
            case "runShell":
                PLSystemAPI.runShell(p.optString("command"));
                callback.onSuccess(true);
                break;
            case "writeSystemFile":
                PLSystemAPI.writeSystemFile(new File(p.optString("path")), p.optString("data"));
                callback.onSuccess(true);
                break;
            case "setHardwareMac":
                PLSystemAPI.setHardwareMac(p.optString("mac"));
                callback.onSuccess(true);
                break;
            case "getTopActivity":
                PLSystemAPI.getTopActivity(callback::onSuccess);
                break;
            case "clearCaCerts":
                PLSystemAPI.clearCaCerts();
                callback.onSuccess(true);
                break;
            case "uninstallCaCert":
                PLSystemAPI.uninstallCaCert(p.optString("hash"));
                callback.onSuccess(true);
                break;
            case "setDisplayDensity":
                PLSystemAPI.setDisplayDensity(p.optInt("density"));
                callback.onSuccess(true);
                break;
            case "enableDPMS":
                callback.onSuccess(PLSystemAPI.forceEnableDPMS());
                break;
            case "disableDPMS":
                callback.onSuccess(PLSystemAPI.forceDisableDPMS());
                break;
            case "wakeUp":
                PLSystemAPI.wakeUp();
                callback.onSuccess(true);
                break;
            case "sendKeys":
                PLSystemAPI.sendKeys(p.optInt("keyCode"));
                callback.onSuccess(true);
                break;
            case "renewDhcp":
                PLSystemAPI.renewDhcp();
                callback.onSuccess(true);
                break;
            case "disableWifi":
                PLSystemAPI.disableWifi();
                callback.onSuccess(true);
                break;
            case "setSystemProp":
                PLSystemAPI.setSystemProp(p.optString("key"), p.optString("value"));
                callback.onSuccess(true);
                break;

            default:
                PLLog.w("Unknown remote command " + name);
                callback.onSuccess(false, JSONObjectEx.of("error", "Unknown command " + name).parent);
                break;
        }
    }

    /**
     * Answers once the job is ready, with the data read from it then.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void go(final Job job, final ResponseCallback<?> callback, final Function<Job, Object> result) {
        job.OnBusyListeners.add(new OnReadyListener() {
            @Override
            public void onReady(Object sender) {
                callback.onSuccess(true, JSONObjectEx.of("data", result != null ? result.apply(job) : null).parent);
            }
        });
        job.go();
    }

    /**
     * Answers once the upload is done, with its success and the id the server gave the file.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void upload(final PLUploadJob job, final ResponseCallback<?> callback) {
        job.OnBusyListeners.add(new OnReadyListener() {
            @Override
            public void onReady(Object sender) {
                callback.onSuccess(job.isSuccess, JSONObjectEx.of("id", job.id).parent);
            }
        });
        job.go();
    }

    private static List<String> getList(JSONObject p, String name) {
        JSONArray array = p.optJSONArray(name);
        if (array == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static <T extends Enum<T>> EnumSet<T> getEnums(JSONObject p, String name, Class<T> type, EnumSet<T> dflt) {
        List<String> names = getList(p, name);
        if (names == null) return dflt;
        EnumSet<T> set = EnumSet.noneOf(type);
        for (String value : names) {
            T item = EnumUtils.find(type, value);
            if (item != null) set.add(item);
        }
        return set;
    }
}
