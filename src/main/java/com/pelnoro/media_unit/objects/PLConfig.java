/*
 * Reads unit settings from an INI file in the DATA storage folder and turns them into server URLs,
 * activation, report and ping URLs, unit type, orientation and debug switches. getInstance caches
 * a PLConfig only once the DATA folder is mounted, so every read before that parses the file
 * again. Server accessors layer slash trimming and a second host mapping on top of get, and the
 * activation and report URLs build on those servers. clearCache resets the cached object in place,
 * while invalidate drops it so the next getInstance re-creates it from the file. A few flags also
 * check marker files beside the INI file.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;

import com.pelnoro.media_unit.enums.PLConfigScreenOrientationConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.SdCardListener;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.PLIniFile;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.URI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings from pelnoro_properties.ini in the DATA folder. The static accessors read through
 * getInstance, so every value they return passes through the get override and its host mapping.
 */
public class PLConfig extends PLIniFile {

    /**
     * Public mutable flag returned by isVerbose; nothing in this class assigns it.
     */
    public static boolean verboseLoging = false;

    /**
     * getFile is static, so it can supply the path to the PLIniFile constructor before the
     * instance exists.
     */
    public PLConfig() {
        super(getFile());
    }

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "pelnoro_properties.ini");
    }

    private static final String TAG = "PLConfig";
    public static final String DEFAULT_SERVER = "https://main.vendor.example";

    private static final String CONFIG_SYNC_VERSION = "pelnoro_consts_SYNC_VERSION";
    private static final String CONFIG_SYNC_URL = "pelnoro_consts_SYNC_URL";
    private static final String CONFIG_UPDATE_URL = "pelnoro_consts_UPDATE_URL";
    private static final String CONFIG_REPORT_IN_URL = "pelnoro_consts_REPORT_IN_URL";
    private static final String CONFIG_HTPDATE_URL = "pelnoro_consts_HTPDATE_URL";
    private static final String CONFIG_THEME = "pelnoro_consts_THEME";
    private static final String CONFIG_ORIENTATION = "pelnoro_consts_ORIENTATION";
    private static final String CONFIG_UNIT_TYPE = "pelnoro_consts_UNIT_TYPE";

    private static final String ACTIVATION_USER_ENDPOINT = "/screen-activation";
    private static final String ACTIVATION_QR_ENDPOINT = "/screen-activation/activate-screen/";

    private static PLConfig instance;

    /**
     * Before the DATA folder is mounted this returns a fresh, uncached instance on each call.
     * After that, the first mounted instance is kept until invalidate clears it.
     */
    public static PLConfig getInstance() {
        PLConfig result = instance;
        if (result == null) {
            result = new PLConfig();
            // Only cache the config once its storage is available
            if (SdCardListener.isMounted(PLStorage.getFolder(PLStorageFolderConstants.DATA))){
                instance = result;
            }
        }

        return result;
    }

    /**
     * Does nothing when no instance is cached. Otherwise it keeps the same object and calls its
     * inherited reset.
     */
    public static void clearCache() {
        if (instance != null)
            instance.reset();
    }

    /**
     * The next getInstance builds a new PLConfig from the file.
     */
    public static void invalidate() {
        instance = null;
    }

    /**
     * Case-insensitive substring test on the resolved sync server, so "devel" anywhere in the URL
     * counts, not only in the host.
     */
    public static boolean isSyncServerDevel() {
        return StringUtils.containsIgnoreCase(PLConfig.getSyncServer(),
                "devel");
    }

    /**
     * DEFAULT_SERVER has no trailing slash, so this currently returns it unchanged.
     */
    public static String getDefaultServer() {
        return StringEx.trimSuffix(DEFAULT_SERVER, "/");
    }

    /**
     * Leaves only the host part, which getActualServer uses as the replacement text.
     */
    public static String getDefaultServerWithoutScheme() {
        return StringEx.trimPrefix(getDefaultServer(), "https://");
    }

    /**
     * Uses the configured value or the default server, removes a trailing slash and maps legacy
     * hosts again. The mapping also runs inside get, so a mapped host can't come back through this
     * path.
     */
    public static String getSyncServer() {
        return getActualServer(
                StringEx.trimSuffix(
                getInstance().get(CONFIG_SYNC_URL, getDefaultServer()), "/"));
    }

    public static String getUpdateServer() {
        return getActualServer(
                StringEx.trimSuffix(
                getInstance().get(CONFIG_UPDATE_URL, getDefaultServer()), "/"));
    }
    public static String getNtpServer() {
        return getActualServer(
                getInstance().get(CONFIG_HTPDATE_URL, getDefaultServer()).replace("https://", "http://"));
    }

    /**
     * Returns the saved realm only when it is one of the three listed names. Any other value gives
     * null, as does a failure reading the saved data, including a null realm, which makes the
     * string switch throw.
     */
    public static String getRealm() {
        try {
            String v = PLSyncJob.getLastSavedData().updateParams.origRealm;
            switch (v) {
                case "syncalpha":
                case "syncomega":
                case "syncbeta":
                    return v;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    public static String getReportServer() {
        return getActualServer(
                StringEx.trimSuffix(
                getInstance().get(CONFIG_REPORT_IN_URL, getDefaultServer()), "/"));
    }

    // Maps legacy server hosts to the default server
    private static String getActualServer(String server) {
        // Only the host text is swapped, so scheme and path stay. For example, a server whose host
        // is staging0.vendor.example keeps its path and gets the default host.
        String serverHost = URI.getHost(server);
        if (StringUtils.equalsIgnoreCase("legacy.vendor.example",
                serverHost))
            server = StringUtils.replace(server,
                    "legacy.vendor.example", getDefaultServerWithoutScheme());
        if (StringUtils.equalsIgnoreCase("legacy0.vendor.example",
                serverHost))
            server = StringUtils.replace(server,
                    "legacy0.vendor.example", getDefaultServerWithoutScheme());
        if (StringUtils.equalsIgnoreCase("staging.vendor.example",
                serverHost))
            server = StringUtils.replace(server,
                    "staging.vendor.example", getDefaultServerWithoutScheme());
        if (StringUtils.equalsIgnoreCase("staging0.vendor.example",
                serverHost))
            server = StringUtils.replace(server,
                    "staging0.vendor.example", getDefaultServerWithoutScheme());

        return server;
    }

    /**
     * Derived from the sync server. Legacy and main hosts first become the portal host, and the
     * last replacement is unconditional, so all three end up on the activation host.
     */
    private static String getActivationServer() {
        String result = getSyncServer();
        if (StringUtils.contains(result, "legacy.vendor.example"))
            result = StringUtils.replace(result, "legacy.vendor.example",
                    "portal.vendor.example");
        if (StringUtils.contains(result, "main.vendor.example"))
            result = StringUtils.replace(result, "main.vendor.example",
                    "portal.vendor.example");
        result = StringUtils.replace(result, "portal.vendor.example", "activation.vendor.example");
        return result;
    }

    /**
     * A null or empty email gives the bare endpoint URL. Otherwise addSuffix makes sure one slash
     * separates the endpoint from the email.
     */
    public static String getActivationByUserUrl(String email) {
        String url = String.format("%s%s", getActivationServer(),
                ACTIVATION_USER_ENDPOINT);

        if (!StringUtils.isEmpty(email)) {
            return StringEx.addSuffix(url, "/") + email;
        }

        return url;
    }

    /**
     * Returns null for a null or empty ip. The endpoint already ends in a slash, so the ip is
     * appended directly.
     */
    public static String getActivationByQrUrl(String ip) {
        String url = null;

        if (!StringUtils.isEmpty(ip))
            url = String.format("%s%s", getActivationServer(),
                    ACTIVATION_QR_ENDPOINT) + ip;

        return url;
    }

    /**
     * The endpoint is appended only when the report server URL has no path, so a configured server
     * with a path is used as is. prependIfMissing turns "in" into "/in" but leaves "/in" alone.
     */
    public static String getReportUrl(String endpoint) {
        String url = getReportServer();
        if (!URI.hasPath(url)) {
            url += StringUtils.prependIfMissing(endpoint, "/");
        }
        return url;
    }

    /**
     * Fixed value. The CONFIG_SYNC_VERSION key is never read.
     */
    public static String getSyncVersion() {
        return "1.0";
    }

    /**
     * Each entry is resolved at call time, so later config changes show up on the next call.
     */
    public static Map<String, String> getConfigs() {
        HashMap<String, String> result = new HashMap<>();

        result.put("syncServer", getSyncServer());
        result.put("syncVersion", getSyncVersion());
        result.put("updateServer", getUpdateServer());
        result.put("reportServer", getReportServer());

        return result;
    }

    /**
     * Passes null to UnitTypeConstants.get when the key is missing.
     */
    public static UnitTypeConstants getUnitType() {
        return UnitTypeConstants.get(getInstance().get(CONFIG_UNIT_TYPE, null));
    }

    /**
     * getSyncServer has already trimmed the trailing slash, so the join gives a single slash.
     */
    public static String getPingUrl() {
        return getSyncServer() + "/api/unit/1.0/ping.JSON.php";
    }

    /**
     * The hardware type picks the fallback: the two wall types get reverse portrait, every other
     * type landscape. That fallback's code is also the default for get, so a missing key resolves
     * to it.
     */
    public static PLConfigScreenOrientationConstants getDefaultOrientation() {
        PLConfigScreenOrientationConstants result = null;
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case PUSCO_FLOOR:
            case PUSCO_FLOOR_RK3399_BOX:
                result = PLConfigScreenOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case PUSCO_WALL:
            case PUSCO_WALL_RK3399_BOX:
                result = PLConfigScreenOrientationConstants.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                result = PLConfigScreenOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        return PLConfigScreenOrientationConstants.get(getInstance().get(CONFIG_ORIENTATION, result.getCode()), result);
    }

    /**
     * Every key passes through backslash removal and host mapping, not just URL keys. When the
     * value names the blocked host, the raw defaultValue is returned, skipping both steps.
     */
    @Override
    public String get(String key, String defaultValue) {
        String result = importValue(super.get(key, defaultValue));

        result = getActualServer(result);
        // Values pointing to this host are ignored in favour of the default
        if (StringUtils.containsIgnoreCase(result, "oldlegacy.vendor.example")) {
            result = defaultValue;
        }

        return result;
    }

    private String importValue(String value) {
        return StringUtils.replaceChars(value, "\\", "");
    }

    /**
     * Debug builds always allow it. Otherwise an adb.dat marker in DATA or FILES enables it, or an
     * "adb" value exactly "true", compared case-sensitively.
     */
    public static boolean isAdbEnabled() {
        if (BuildConfigEx.isDebug()) {
            return true;
        }

        File dataFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "adb.dat");

        File filesFile = PLStorage.getFile(PLStorageFolderConstants.FILES, "adb.dat");

        return (dataFile.exists() || filesFile.exists() || "true".equals(getInstance().get("adb", "false")));
    }

    /**
     * Same checks as isAdbEnabled but without the debug-build shortcut.
     */
    public static boolean isCdbEnabled() {
        File dataFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "cdb.dat");

        File filesFile = PLStorage.getFile(PLStorageFolderConstants.FILES, "cdb.dat");

        return (dataFile.exists() || filesFile.exists() || "true".equals(getInstance().get("cdb", "false")));
    }

    /**
     * The UUID is generated on first call and stored, and later calls read it back. The value
     * therefore survives restarts until uuid.dat is deleted.
     */
    public static String getUUID() {
        File f = PLStorage.getFile(PLStorageFolderConstants.DATA, "uuid.dat");

        if (!FileEx.exists(f)) {
            FileEx.writeString(f, UUID.randomUUID().toString());
        }

        return FileEx.readString(f);
    }

    public static boolean isVerbose() {
        return verboseLoging;
    }

    /**
     * Checks run in order and the first match wins: the experimental option, emulator, provider
     * unit type, a fixed list of system unit types, generic Android, then store builds. If none
     * applies, or any check throws, the result is true only on SDK 23 (M) or lower.
     */
    public static boolean isNetworkManagerAvailable() {
        try {
            // Check the experimental option first:
            if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("nwm") == 1)
                return true;

            // Emulators and Pusco units always have it
            if (SysUtils.isEmulator())
                return true;
            if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider()))
                return true;

            // Known unit types
            switch (UnitTypeConstants.getUnitTypeFromSystem()) {
                // Unit types in this first group return false, those in the second group true, and
                // all others fall through to the later checks.
                case PHILIPS_3051T:
                case PHILIPS_3650Q:
                case PHILIPS_3651T:
                case PHILIPS_4151T:
                case PHILIPS_4550D:
                case PHILIPS_4551T:
                case PHILIPS_4650D:
                case RK3288_BOX_ANDROID7:
                case RK3288_BOX_ANDROID7_RTL8821CS:
                case IADEA:
                case IIYAMA_LH54:
                case VESTEL:
                case VOXICON_GEN2:
                    return false;
                case PPHD_511:
                case PPMINI:
                case PPMAX:
                case PPHD:
                    return true;
            }

            // Generic Android and store builds don't use it
            if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType())) {
                return false;
            } else if (PackageManagerEx.isStoreVersion()) {
                return false;
            }
        } catch (Exception e) {
            // An exception skips the remaining checks and falls through to the SDK-version test
            // below.
            e.printStackTrace();
        }
        // Otherwise decide by the SDK version
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }
}
