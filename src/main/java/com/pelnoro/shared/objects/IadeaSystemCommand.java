/*
 * Drives a local HTTP JSON service on the player to control screen power, rotation, volume, LED
 * color, reboot, screenshots, the admin password, device info and app installs. Public commands
 * build a string map and pass it to exec (POST) or fetch (GET). The JSON and text wrappers keep
 * only 200 responses and return null otherwise. Before any request except the token call, auth
 * obtains a bearer token once and caches it in a static field shared by all calls; a failed auth
 * makes the request return null. Errors are printed rather than thrown, except a 200 token reply
 * that lacks a token.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLUpdateAppPackage;
import com.pelnoro.media_unit.utils.web.WebUtils;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IadeaSystemCommand {
    private static final String TAG = IadeaSystemCommand.class.getSimpleName();

    /**
     * Created on the first getExecutor call and reused afterwards; no method in this class submits
     * work to it.
     */
    private static Executor executor;

    private static String getHost() {
        return "http://127.0.0.1:8080/v2";
    }

    public static Executor getExecutor() {
        if (executor == null) {
            executor = ExecutorsEx.newSingleTaskExecutor();
        }
        return executor;
    }

    public static void setLedColor(String text) {
        Map<String, Object> data = new HashMap<>();
        data.put("name","frame");
        data.put("brightness", "1");
        // Color.BLACK is passed as the fallback for parseColor before the color is converted to
        // hex text.
        data.put( "color", ColorUtils.toHexString( ColorUtils.parseColor(text, Color.BLACK ) ) );
        Log.d(TAG, "Setting color, payload : " + data );
        // execText gives null for any failed or non-200 call, so this log then shows null.
        Log.d(TAG, "Setting color, response : " + execText("/hardware/light/", data  ) );
    }

    /**
     * Set only by auth and never cleared in this class, so once obtained it is sent with every
     * later request for the life of the process.
     */
    private static String access_token;

    private static boolean auth() {

        // A token is requested only while none is cached; the request goes through execJson, whose
        // exec skips auth for this path, so auth does not call itself.
        if (StringUtils.isEmpty(access_token)) {
            Map<String, Object> map = new HashMap<>();
            map.put( "grant_type", "password" );
            map.put( "username", "admin" );
            map.put( "password", "" );
            // A non-200 or unparsable reply gives null, leaving the token empty so auth returns
            // false.
            JSONObject response = execJson("/oauth2/token", map);
            if( null != response ) {
                try {
                    access_token = response.getString("access_token");
                    Log.d(TAG, "Received access token");
                } catch( JSONException e ) {
                    // This escapes unchecked through exec or fetch, whose try blocks do not cover
                    // auth, up to the public caller; getIadeaId and the other info getters catch
                    // it and return null.
                    throw new RuntimeException( e );
                }
            }
        }

        return !StringUtils.isEmpty( access_token );
    }

    private static JSONObject fetchJson(String path) {
        return fetchJson(path, null);
    }

    private static JSONObject execJson(String path) {
        return execJson(path, null);
    }

    /**
     * GETs the path and parses the body; null for no response, a non-200 status or invalid JSON.
     */
    private static JSONObject fetchJson(String path, Map<String, Object> map) {
        HttpResponse r = fetch(path, map);
        if (r!=null && r.statusCode==200) {
            try {
                return new JSONObject(r.getBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same as fetchJson but sends a POST through exec.
     */
    private static JSONObject execJson(String path, Map<String, Object> map) {
        HttpResponse r = exec(path, map);
        if (r!=null && r.statusCode==200) {
            try {
                return new JSONObject(r.getBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Raw body of a 200 GET response, otherwise null.
     */
    private static String fetchText(String path, Map<String, Object> map) {
        HttpResponse r = fetch(path, map);
        if (r!=null && r.statusCode==200) {
            return r.getBody();
        }
        return null;
    }

    /**
     * Raw body of a 200 POST response, otherwise null.
     */
    private static String execText(String path, Map<String, Object> map) {
        HttpResponse r = exec(path, map);
        if (r!=null && r.statusCode==200) {
            return r.getBody();
        }
        return null;
    }

    private static HttpResponse fetch(String path) {
        return fetch(path, null);
    }

    private static HttpResponse exec(String path) {
        return exec(path, null);
    }

    private static HttpResponse fetch(String path, Map<String, Object> map) {
        Log.d(TAG, "Executing " + path);
        HttpRequest r = new HttpRequest();
        // An absent map becomes an empty one, so toJSON3 always receives a map.
        if (map == null) {
            map = new HashMap<>();
        }
        HttpResponse res = null;
        // The token endpoint is sent without auth, which is what lets auth post to it.
        if (!StringUtils.equals(path, "/oauth2/token")) {
            if (!auth()) {
                return null;
            }
            r.headers.put("Authorization", "Bearer " + access_token);
        }
        r.name = "iadea";
        r.url = WebUtils.merge(getHost(), path);
        r.payload = MapEx.toJSON3(map).toString();
        Log.d(TAG, "Install payload = " + r.payload);
        r.headers.put("Content-Type", "application/json");
        try {
            // If the request throws, res stays null, which every caller treats like a failed call.
            res = r.get();
            if (PLConfig.isVerbose()) Log.d(TAG, "fetch, response: " + res.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static HttpResponse exec(String path, Map<String, Object> map) {
        Log.d(TAG, "Executing " + path);
        HttpRequest r = new HttpRequest();
        if (map == null) {
            map = new HashMap<>();
        }
        HttpResponse res = null;

        // Same auth rule as fetch: every path except the token endpoint needs a cached or freshly
        // obtained token.
        if (!StringUtils.equals(path, "/oauth2/token")) {
            if (!auth()) {
                return null;
            }
            r.headers.put("Authorization", "Bearer " + access_token);
        }
        r.name = "iadea";
        r.url = WebUtils.merge(getHost(), path);
        r.payload = MapEx.toJSON3(map).toString();
        Log.d(TAG, "Install payload size = " + r.payload.length());
        r.headers.put("Content-Type", "application/json");
        // Unlike fetch, POSTs also set an explicit Host header.
        r.headers.put("Host", "127.0.0.1");
        try {
            res = r.post();
            if (PLConfig.isVerbose()) Log.d(TAG, "exec, response: " + res.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void turnScreenOn() {
        Log.d(TAG, "Turning screen on");
        Map<String, Object> data = new HashMap<>();
        data.put("id", "0");
        data.put("power", "on");
        exec("/hardware/display/", data);
    }

    public static void turnScreenOff() {
        Log.d(TAG, "Turning screen off");
        Map<String, Object> data = new HashMap<>();
        data.put("id", "0");
        data.put("power", "standby");
        exec("/hardware/display/", data);
    }

    public static void setRotation(int rotation) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", "0");
        // The rotation is sent as decimal text, so 90 becomes "90", along with fixed format,
        // margin, CEC and HDCP values.
        data.put("rotation", String.valueOf(rotation));
        data.put("format", "auto");
        data.put("margin", "0px");
        data.put("cecEnabled", "true");
        data.put("hdcpEnabled", "true");
        exec("/hardware/videoOut/", data);
    }

    public static void setVolume(int level) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", "0");
        // The level is sent as percent text, so 75 becomes "75%"; no range check is applied.
        data.put("masterSoundLevel", level + "%");
        exec("/hardware/audioOut/", data);
    }

    public static void reboot() {
        Log.d(TAG, "Rebooting device");
        exec("/task/reboot/");
    }

    public static void screenshot(File file) {
        // The raw response bytes are written only on a 200 status; otherwise nothing is written
        // and nothing is reported.
        HttpResponse r = fetch("/task/screenshot/");
        if (r!=null && r.statusCode==200) {
            FileEx.writeBytes(file, r.bodyData);
        }
    }

    public static void setPassword(String newPwd) {
        Map<String, Object> data = new HashMap<>();
        data.put("password", newPwd);
        exec("/security/users/admin/", data);
    }

    public static String getIadeaId() {
        try {
            // Null when the request fails, the key is missing, or reading it throws.
            JSONObject r = fetchJson("/system/playerInfo/");
            if (r!=null && r.has("playerId")) {
                return r.getString( "playerId" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getEthMacAddress() {
        try {
            JSONObject r = fetchJson("/system/playerInfo/");
            // The value returned is the serialNumber field of playerInfo, not one read from a
            // network interface.
            if (r!=null && r.has("serialNumber")) {
                return r.getString( "serialNumber" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFirmwareVersion() {
        try {
            JSONObject r = fetchJson("/system/firmwareInfo/");
            // JSONObject keys are case-sensitive, so only the exact lowercase key
            // "firmwareversion" is found.
            if (r!=null && r.has("firmwareversion")) {
                return r.getString( "firmwareversion" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getModel() {
        try {
            JSONObject r = fetchJson("/system/modelInfo/");
            if (r!=null && r.has("modelName")) {
                return r.getString( "modelName" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void listApp() {
        Map<String, Object> d = new HashMap<>();
        // Queries solutions by the app's display name from resources and only logs the reply.
        d.put("name", ContextEx.getInstance().getString(R.string.AppName));
        String r = execText("/app/solutions/query", d);
        Log.d(TAG, "List app response : " + r);
    }

    public static void updateApps(List<PLUpdateAppPackage> appPackages) {
        // Packages rejected by getAppUpdateInfo are skipped silently; each accepted one is
        // inserted now and updated 30 * 1000 = 30000 ms later with the same map.
        for (PLUpdateAppPackage ai : appPackages) {
            File file = ai.getFile();
            final Map<String, Object> appUpdateInfo = getAppUpdateInfo( file, ai.downloadURL );
            if( null != appUpdateInfo ) {
                Log.d( TAG, "Installing app from " + file.getAbsolutePath() + " of size " + file.length() );
                Log.d( TAG, "Installing app, response : " + execText( "/app/solutions/insert", appUpdateInfo ) );

                // Follow up with an update request after a delay
                ThreadEx.runOnUIThread( new Runnable() {
                    @Override
                    public void run() {
                        // appUpdateInfo is final, so the delayed task sends exactly the map that
                        // the insert sent.
                        String r = execText("/app/solutions/update", appUpdateInfo);
                        Log.d(TAG, "Installing app, response4 : " + r);
                    }
                }, 30 * 1000 );
            }
        }
    }

    /**
     * Null unless the file is an APK whose package name is com.pelnoro.media_unit, ignoring case.
     * The download URL is sent as the link, not the file itself.
     */
    private static Map<String, Object> getAppUpdateInfo(File file, String downloadURL) {
        final Context context = ApplicationEx.getInstance().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK, which leads to
        // the null return below.
        PackageInfo packageInfo = pm.getPackageArchiveInfo( file.getAbsolutePath(), 0);
        if (
            null != packageInfo &&
            StringUtils.equalsIgnoreCase( packageInfo.packageName, "com.pelnoro.media_unit" )
        ) {
            Log.d(TAG, "Sending install action");

            try {

                JSONObject appAPKObj = new JSONObject();
                appAPKObj.put("type", "APK");
                appAPKObj.put("packageName", packageInfo.packageName);
                appAPKObj.put("versionCode",packageInfo.versionCode);
                appAPKObj.put("versionName",packageInfo.versionName);
                appAPKObj.put("allowUninstall", true);
                appAPKObj.put("link",downloadURL);

                JSONObject componentsObj = new JSONObject();
                componentsObj.put("appAPK", appAPKObj);

                Map<String, Object> map = new HashMap<>();
                // If versionName is null, put leaves the key out, so get throws JSONException and
                // the method returns null.
                map.put("version", appAPKObj.get("versionName") );
                map.put("name", "appAPK");
                map.put("description", "a new version of the app");
                // The resulting payload nests the APK details under components.appAPK, with link
                // holding the download URL.
                map.put("components", componentsObj);

                return map;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void syncApp() {

    }
}
