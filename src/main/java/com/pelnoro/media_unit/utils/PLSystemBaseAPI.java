/*
 * Sends intent-based requests to a system-side component: reboot, OTA install, file delete,
 * launcher startup, screen ID, ping and the license key, along with a local boot-success marker
 * file. getScreenID and getDatabeatLicenseKey first read a value cached in the DATA folder and
 * send a request through sendIntentWithResponse only when the cache is empty. They write an
 * accepted reply back to the file, so later calls are answered locally. Their callbacks receive
 * null when the package may not ask or the reply is rejected. dataExecutor is one single-thread
 * executor shared with subclasses.
 */
package com.pelnoro.media_unit.utils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemExtraConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.MapEx;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class PLSystemBaseAPI extends PLAppsAPI {
    private static final String TAG = PLSystemBaseAPI.class.getName();
    protected static final Executor dataExecutor = ExecutorsEx.newSingleThreadExecutor();

    /**
     * The boot counts as successful exactly when the marker file DATA/success.dat exists.
     * setBootSuccessful creates or deletes it.
     */
    public static boolean isBootSuccessful() {
        return getFileForSuccessfulBoot().exists();
    }

    private static File getFileForSuccessfulBoot() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "success.dat");
    }

    public static void setBootSuccessful(boolean successful) {
        if (successful) {
            FileEx.createNewFile(getFileForSuccessfulBoot());
        } else {
            FileEx.deleteFile(getFileForSuccessfulBoot());
        }
    }

    public static void reboot(Context context, String reason) {
        Log.w(TAG, String.format("Rebooting device (%s)", reason));

        Intent intent = getIntent(PLSystemIntentConstants.REBOOT_DEVICE);
        // The reason goes both to the warning log and to the INTENT_REBOOT_REASON extra of the
        // broadcast.
        intent.putExtra("INTENT_REBOOT_REASON", reason);
        sendIntent(intent);
    }

    public static File getOtaFile() {
        return PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_DATA, "ota.zip");
    }

    /**
     * The intent carries the absolute path of SCRIPTS_DATA/ota.zip, which is the same file that
     * getOtaFile returns.
     */
    public static void installOTA(Context context) {
        Intent intent = getIntent(PLSystemIntentConstants.OTA);
        intent.putExtra(PLSystemExtraConstants.INSTALL.getCode(), true);
        intent.putExtra(PLSystemExtraConstants.PATH.getCode(), getOtaFile().getAbsolutePath());
        sendIntent(intent);
    }

    public static void deleteFile(File file) {
        Intent intent = getIntent(PLSystemIntentConstants.DELETE_FILE);
        intent.putExtra(PLSystemExtraConstants.PATH.getCode(), file.getAbsolutePath());
        sendIntent(intent);
    }

    public static void sendLauncherStartup() {
        sendIntent(PLSystemIntentConstants.LAUNCHER_START);
    }

    public static void getScreenID(final ValueCallback<String> callback) {
        // In the bootstrap package the callback gets null at once, without reading the cache.
        if (PLAppConstants.BOOTSTRAP.getCode().equals(ContextEx.getInstance().getPackageName())) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }

        final File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat");

        String result = FileEx.readString(file);
        if (!StringUtils.isEmpty(result)) {
            if (callback != null) {
                callback.onReceiveValue(result);
            }

            return;
        }

        final Intent request = getIntent(PLSystemIntentConstants.GET_SCREEN_ID);
        sendIntentWithResponse(request,
                intent -> {
                    String id = null;
                    // id is assigned inside the condition. A missing or invalid reply resets it to
                    // null and leaves the cache file unwritten, so the next call asks again.
                    if (intent != null && isValidPelnoRoID(id = intent.getStringExtra("id"))) {
                        FileEx.writeString(file, id);
                    } else {
                        id = null;
                    }

                    Log.d(TAG, "Received screenid : " + id);
                    if (callback != null) {
                        callback.onReceiveValue(id);
                    }
                },
                false);
    }

    /**
     * Rejects blank or whitespace-only values, three fixed strings, and anything that is not
     * exactly 12 hex digits. For example, "0A1B2C3D4E5F" passes, while the 11-digit "0A1B2C3D4E5"
     * or one with a leading space fails.
     */
    public static boolean isValidPelnoRoID(String id) {
        if (StringUtils.isEmpty(StringUtils.trim(id)))
            return false;

        if (StringUtils.equals(id, "020000000003"))
            return false;

        if (StringUtils.equals(id, "020000000000"))
            return false;

        if (StringUtils.equals(id, "000000000000"))
            return false;

        if (!id.matches("^([0-9A-Fa-f]{12})$"))
            return false;

        return true;
    }

    /**
     * The cache file is always written. The broadcast is skipped for Sony unit types.
     */
    public static void setScreenID(String id) {
        FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "id.dat"), id);
        if (UnitTypeConstants.isSony())
            return;

        sendIntent(PLSystemIntentConstants.SET_SCREEN_ID, MapEx.of(new HashMap<>(), "id", id));
    }

    public static void ping(final ValueCallback<Long> callback, int offset) {
        // The send time is captured first. If no reply arrives, or the reply lacks elapsedTime,
        // the callback receives this send time instead.
        final long ping = SystemClock.elapsedRealtime();

        sendIntentWithResponse(
                getIntent(PLSystemIntentConstants.PING_PONG),
                intent -> {
                    long result = ping;

                    if (intent != null) {
                        result = intent.getLongExtra("elapsedTime", result);
                    }

                    if (callback != null) {
                        callback.onReceiveValue(result);
                    }
                },
                offset,
                0,
                false,
                PLSystemIntentConstants.RETURN_DATA);
    }

    /**
     * The package decides the route: bootstrap sends the external intent with a 30000 timeout,
     * media unit sends the internal one with 60000, and any other package gets null.
     */
    public static void getDatabeatLicenseKey(final ValueCallback<String> callback) {
        Intent intent;
        int timeOut;
        boolean external;

        if (PLAppConstants.BOOTSTRAP.getCode().equals(ContextEx.getInstance().getPackageName())) {
            intent = getIntent(PLSystemIntentConstants.GET_DATABEAT_LICENSE_EXTERNAL);
            timeOut = 30000;
            external = true;
        } else if (PLAppConstants.MEDIA_UNIT.getCode().equals(ContextEx.getInstance().getPackageName())) {
            intent = getIntent(PLSystemIntentConstants.GET_DATABEAT_LICENSE);
            timeOut = 60000;
            external = false;
        } else {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }

        final File file = PLStorage.getFile(PLStorageFolderConstants.DATA, "databeatLicense.dat");
        String result = FileEx.readString(file);

        if (!StringUtils.isEmpty(result)) {
            if (callback != null) {
                Log.d("databeat", "Using cached key");
                callback.onReceiveValue(result);
            }

            return;
        }

        // When the license app is not installed, null is returned before any broadcast is sent.
        if (!PackageManagerEx.contains(PLAppConstants.DATABEAT_APP.getCode())) {
            if (callback != null) {
                Log.d("databeat", "App removed!");
                callback.onReceiveValue(null);
            }

            return;
        }

        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is in the stopped
        // state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.d("databeat", "Sending databeat license broadcast to " + (external ? "databeat app" : "boorstrap app"));

        sendIntentWithResponse(
                intent,
                intent1 -> {
                    String key = null;
                    if (intent1 != null && !StringUtils.isEmpty(key = intent1.getStringExtra("databeatkey"))) {
                        FileEx.writeString(file, key);
                    } else {
                        key = null;
                    }

                    // Only "<redacted>" or null is logged, never the key itself.
                    Log.d("databeat", String.format("Received key %s in %s", key != null ? "<redacted>" : null, ContextEx.getInstance().getPackageName()));
                    if (callback != null) {
                        callback.onReceiveValue(key);
                    }
                },
                timeOut,
                0,
                external);
    }
}
