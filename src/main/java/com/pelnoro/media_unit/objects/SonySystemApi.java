package com.pelnoro.media_unit.objects;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.PLSystemPermissionConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonySystemApi
{

    private static final String TAG = "SonySystemApi";
    public static String AUTH_KEY_EXTRA = "sony_auth";
    /**
     * Null until it is loaded; if sonyauth.dat is missing, it stays null and the file is checked
     * again on the next call.
     */
    private static String authToken;
    /**
     * Request id source, incremented by generateRequestPayload and by installApk's broadcast path.
     * Both are synchronized static methods of this class, so they share one lock and two requests
     * cannot read the same value.
     */
    private static int counter;
    /**
     * Volatile, so threads calling getLastKnownNetworkInfo see the latest snapshot written by
     * getNetworkInfo.
     */
    private static volatile NetworkInfo lastKnownNetworkInfo;


    /**
     * Builds {method, id, params, version "1.0"} as application/json. For example, with counter at
     * 4, a requestReboot call sends id 5. The one-argument overload passes null params straight to
     * JSONObjectEx.create2.
     */
    public static synchronized RequestBody generateRequestPayload(String method, List<JSONObject> params)
    {
        SonySystemApi.counter++;
        Map<String, Object> map = new HashMap<>();
        map.put("method", method);
        map.put("id", counter);
        map.put("params", JSONObjectEx.create2(params));
        map.put("version", "1.0");
        String json = JSONObjectEx.create2(map).toString();
        Log.d(TAG, "SonySystemApi : request body : " + json);
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    public static RequestBody generateRequestPayload(String method)
    {
        return generateRequestPayload(method, null);
    }

    /**
     * The response to requestReboot is not examined.
     */
    public static void reboot()
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("system");
        req.payloadBody = generateRequestPayload("requestReboot", new ArrayList<>());
        req.post(HttpType.LOCAL_API);
    }

    /**
     * Prefers the first interface whose name starts with lowercase "eth" and has a valid hardware
     * address, then falls back to the active connection's address. Returns null if neither
     * qualifies or the query fails. Each call sends a fresh getNetworkSettings request.
     */
    public static String getMacAddress()
    {
        NetworkInfo network = getNetworkInfo();
        if (network != null)
        {
            if (!ListsEx.isEmpty(network.connections))
            {
                for (NetworkConnection conn : network.connections)
                {
                    if (StringUtils.startsWith(conn.netif, "eth"))
                    {
                        if (!StringEx.isEmpty(conn.hwAddr) && NetworkUtils.isValidMacAddress(conn.hwAddr))
                        {
                            return conn.hwAddr;
                        }
                    }
                }
            }

            if (network.activeConnection != null)
            {
                if (!StringEx.isEmpty(network.activeConnection.hwAddr) && NetworkUtils.isValidMacAddress(network.activeConnection.hwAddr))
                {
                    return network.activeConnection.hwAddr;
                }
            }
        }
        return null;
    }

    public static NetworkInfo getLastKnownNetworkInfo()
    {
        return lastKnownNetworkInfo;
    }

    /**
     * An empty netif asks for every interface, and each result entry becomes a NetworkConnection.
     * The first entry named eth* or wlan* (any case) in list order becomes activeConnection, so a
     * wlan entry listed before an eth entry wins. On success the snapshot is also stored in
     * lastKnownNetworkInfo. On an error or an empty result, null is returned and the stored
     * snapshot is left unchanged.
     */
    public static NetworkInfo getNetworkInfo()
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("system");
        req.payloadBody = generateRequestPayload("getNetworkSettings", ListsEx.of(JSONObjectEx.create2(MapEx.of("netif", (Object)""))));
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        try
        {
            JSONObjectEx obj = JSONObjectEx.parse(resp.getBody());
            if (obj != null)
            {
                Collection<JSONObjectEx> list = obj.getJSONObjects("result");
                if (!CollectionsEx.isEmpty(list))
                {
                    NetworkInfo netInfo = new NetworkInfo();
                    netInfo.connections = new ArrayList<>();
                    for (JSONObjectEx entry : list)
                    {
                        NetworkConnection conn = new NetworkConnection();
                        conn.netif = entry.getString("netif");
                        conn.hwAddr = entry.getString("hwAddr");
                        conn.ipAddrV4 = entry.getString("ipAddrV4");
                        conn.ipAddrV6 = entry.getString("ipAddrV6");
                        conn.netmask = entry.getString("netmask");
                        conn.gateway = entry.getString("gateway");
                        conn.dns = entry.getStringArray("dns");
                        netInfo.connections.add(conn);
                        if (netInfo.activeConnection == null)
                        {
                            if (StringUtils.startsWithIgnoreCase(conn.netif, "eth"))
                            {
                                netInfo.activeConnection = conn;
                            }
                            else if (StringUtils.startsWithIgnoreCase(conn.netif, "wlan"))
                            {
                                netInfo.activeConnection = conn;
                            }
                        }
                    }
                    SonySystemApi.lastKnownNetworkInfo = netInfo;
                    return netInfo;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Screen on maps to power-saving mode "low" and screen off to "pictureOff". Neither checks the
     * response.
     */
    public static void turnScreenOn()
    {
        setPowerMode("low");
    }

    public static void turnScreenOff()
    {
        setPowerMode("pictureOff");
    }

    private static void setPowerMode(String mode)
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("system");
        req.payloadBody = generateRequestPayload("setPowerSavingMode", ListsEx.of(JSONObjectEx.create2(MapEx.of("mode", (Object)mode))));
        req.post(HttpType.LOCAL_API);
    }

    private static String getEndpoint(String service)
    {
        // Always the loopback address, so only a service on the same device is reached.
        return "http://127.0.0.1/sony/" + service;
    }

    /**
     * Synchronized with setAuthToken, so a read cannot interleave with the file write and field
     * update.
     */
    private static synchronized String getAuthToken()
    {
        if (authToken == null)
        {
            File authFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "sonyauth.dat");
            if (FileEx.exists(authFile))
            {
                authToken = FileEx.readString(authFile);
            }
        }
        return authToken;
    }

    public static synchronized void setAuthToken(String token)
    {
        FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "sonyauth.dat"), token);
        SonySystemApi.authToken = token;
    }

    /**
     * Uses two routes. For this app's own package (PLAppConstants.MEDIA_UNIT, matched
     * case-insensitively), a broadcast guarded by the INSTALL_SONY_APK permission carries the id,
     * token and assetId. Any other package is installed through an installApp call that starts the
     * app afterwards. Both routes return true without waiting for the outcome.
     */
    private static synchronized boolean installApk(String assetId, String packageName)
    {
        if (StringUtils.equalsIgnoreCase(PLAppConstants.MEDIA_UNIT.getCode(), packageName))
        {
            SonySystemApi.counter++;
            Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.INSTALL_SONY_APK);
            intent.putExtra("id", counter);
            intent.putExtra("auth", getAuthToken());
            intent.putExtra("assetId", assetId);
            ContextEx.getInstance().sendBroadcast(intent, PLSystemPermissionConstants.INSTALL_SONY_APK.getCode());
            return true;
        }
        else
        {
            HttpRequest req = new HttpRequest();
            req.headers.put("X-Auth-PSK", getAuthToken());
            req.url = getEndpoint("appControl");
            Map<String, Object> params = new HashMap<>();
            params.put("assetId", assetId);
            params.put("afterInstallAction", "startApplication");
            params.put("uri", "");
            req.payloadBody = generateRequestPayload("installApp", ListsEx.of(JSONObjectEx.create2(params)));
            req.post(HttpType.LOCAL_API);
            return true;
        }
    }

    private static boolean uninstallPackage(String packageName)
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("appControl");
        req.payloadBody = generateRequestPayload("uninstallApp", ListsEx.of(JSONObjectEx.create2(MapEx.of("packageName", (Object)packageName))));
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        return resp.isSuccess();
    }

    /**
     * Calls prepareAppUpload and returns result[0].assetId. Returns null on HTTP failure, or when
     * the body cannot be parsed or lacks those keys, because the exceptions are caught here.
     */
    private static String requestAssetId()
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("appControl");
        req.payloadBody = generateRequestPayload("prepareAppUpload");
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        Log.d(TAG, "Response body = " + resp.getBody());

        if (resp.isSuccess())
        {
            try
            {
                JSONObjectEx obj = JSONObjectEx.parse(resp.getBody());
                if (obj != null)
                {
                    return obj.getJSONArray("result").getJSONObject(0).getString("assetId");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean uploadApk(String assetId, File apkFile)
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        // The upload goes to /sony/appupload/<assetId>, with a body that OkHttpClientEx builds
        // from a map holding the file under the key "file".
        req.url = getEndpoint("appupload/" + assetId);
        Map<String, Object> map = new HashMap<>();
        map.put("file", apkFile);
        req.payloadBody = OkHttpClientEx.getRequestBody(map);
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        Log.d(TAG, "Response code = " + resp.statusCode + ", body = " + resp.getBody());
        return resp.isSuccess();
    }

    /**
     * For each APK: skip files the package manager cannot read as an archive, get an asset id,
     * wait 5 s, upload, and install only if the upload succeeded. Runs synchronously, so the
     * calling thread is blocked for at least 5 s for every APK that gets an asset id.
     */
    public static void updateApps(List<File> apks)
    {
        for (File apk : apks)
        {
            PackageInfo info = PackageManagerEx.getInstance().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null || info.packageName == null)
            {
                continue;
            }
            String assetId = requestAssetId();
            if (!StringEx.isEmpty(assetId))
            {
                SystemClock.sleep(5000);
                if (uploadApk(assetId, apk))
                {
                    installApk(assetId, info.packageName);
                }
            }
        }
    }

    /**
     * Captures the "video" plane. result.data is Base64 without line wrapping, and it is decoded
     * into a new temp file with prefix "scp". The callback runs on the calling thread with that
     * file, or with null if the request fails or the body cannot be decoded.
     */
    public static void getScreenshot(ValueCallback<File> callback)
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("system");
        req.payloadBody = generateRequestPayload("getScreenshot", ListsEx.of(JSONObjectEx.create2(MapEx.of("plane", (Object)"video"))));
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        if (resp.isSuccess())
        {
            try
            {
                JSONObjectEx obj = JSONObjectEx.tryParse(resp.getBody());
                if (obj != null)
                {
                    byte[] source = Base64.decode(obj.getJSONObject("result").getString("data"), Base64.NO_WRAP);
                    File screenshot = FileEx.createTempFile("scp", null, null);
                    FileEx.writeBytes(screenshot, source);
                    callback.onReceiveValue(screenshot);
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        callback.onReceiveValue(null);
    }

    /**
     * Resolves the package name to an app URI and, if one is found, makes it active with
     * setActiveApp. Nothing is sent when no URI matches.
     */
    public synchronized static void openApp(String packageName)
    {
        String uri = SonySystemApi.getPackageUri(packageName);
        Log.d(TAG, "Found package uri " + uri);
        if (!StringUtils.isEmpty(uri))
        {
            HttpRequest req = new HttpRequest();
            req.headers.put("X-Auth-PSK", getAuthToken());
            req.url = getEndpoint("appControl");
            req.payloadBody = generateRequestPayload("setActiveApp", ListsEx.of(JSONObjectEx.create2(MapEx.of("uri", (Object)uri))));
            req.post(HttpType.LOCAL_API);
        }
    }

    /**
     * Uses a substring match: the first URI in list order that contains packageName anywhere is
     * returned.
     */
    private static String getPackageUri(String packageName)
    {
        ArrayList<String> uriList = getApplicationList();
        if (!ListsEx.isEmpty(uriList))
        {
            for (String uri : uriList)
            {
                if (StringUtils.contains(uri, packageName))
                {
                    return uri;
                }
            }
        }
        return null;
    }

    private static ArrayList<String> getApplicationList()
    {
        HttpRequest req = new HttpRequest();
        req.headers.put("X-Auth-PSK", getAuthToken());
        req.url = getEndpoint("appControl");
        req.payloadBody = generateRequestPayload("getApplicationList", new ArrayList<>());
        HttpResponse resp = req.post(HttpType.LOCAL_API);
        String body = resp.getBody();
        try
        {
            // The result array may be nested as [[...]], so a single-element outer array is
            // unwrapped. If that single element is an object rather than an array, getJSONArray
            // throws and the method returns null.
            JSONArray jsonArray = new JSONObject(body).getJSONArray("result");
            if (jsonArray.length() == 1)
            {
                jsonArray = jsonArray.getJSONArray(0);
            }
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                list.add(jsonArray.getJSONObject(i).getString("uri"));
            }
            return list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSupported()
    {
        return UnitTypeConstants.isSony();
    }

    /**
     * Filled by getNetworkInfo. activeConnection is one of the objects in connections, or null if
     * no entry is named eth* or wlan*.
     */
    public static class NetworkInfo
    {
        public NetworkConnection activeConnection;
        public List<NetworkConnection> connections;
    }

    public static class NetworkConnection
    {
        public String netif;
        public String hwAddr;
        public String ipAddrV4;
        public String ipAddrV6;
        public String netmask;
        public String gateway;
        public List<String> dns;
    }



}
