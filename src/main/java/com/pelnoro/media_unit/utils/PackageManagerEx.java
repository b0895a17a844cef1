/*
 * Static helpers over the platform PackageManager for listing installed packages, picking out the
 * product's own apps, and comparing signatures to check updates. It also detects the installer,
 * switches packages on and off, and resolves a broadcast receiver for an intent action. Package
 * lists pass through predicates and become AppInfo records wrapped in AppsInfo, which can render
 * them as JSON, maps or sorted text. Several results are memoized in static fields for the life of
 * the process: the installed list used by getApps, the installer name, the store flag, the system
 * signature and resolved receivers. Because of this, later installs or removals may not show up in
 * those results.
 */
package com.pelnoro.media_unit.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.VersionEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageManagerEx {

    private static final String TAG = "PackageManagerEx";
    private static final String BUILD_DISPLAY_PREFIX = "NHG47KPL";

    /**
     * Filled once by getInstalledPackages and then reused; getAllInstalledPackages does not use it
     * and queries again on every call.
     */
    private static List<PackageInfo> _packages;
    private static String _installerPackageName;
    private static Boolean _isStoreVersion;

    /**
     * Both this and isDisabled catch every exception and return false, so a package in the default
     * state, or an unknown one, is neither enabled nor disabled.
     */
    public static boolean isEnabled(final String packageName) {
        boolean ret = false;
        try {
            ret = getInstance().getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isDisabled(final String packageName) {
        boolean ret = false;
        try {
            ret = getInstance().getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Case-insensitive match against the memoized package list, so a package installed after the
     * first listing is not seen.
     */
    public static boolean contains(final String packageName) {
        return !ListsEx.isEmpty(getApps(packageItem -> StringUtils.equalsIgnoreCase(packageName, packageItem.packageName)).items);
    }

    public static int getVersionCode() {
        return getVersionCode(ContextEx.getInstance().getPackageName());
    }

    public static String getVersion() {
        return getVersion(ContextEx.getInstance().getPackageName());
    }

    public static PackageInfo getPackageInfo(final String packageName) {
        try {
            return getInstance().getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null for an unknown package, while getVersionCode returns 0 in that case.
     */
    public static String getVersion(final String packageName) {
        try {
            PackageInfo packageInfo = getInstance().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(final String packageName) {
        try {
            PackageInfo packageInfo = getInstance().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static PackageManager getInstance() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    public static AppsInfo getApps2(final Predicate<String> selector) {
        return getApps(packageInfo -> selector.apply(packageInfo.packageName));
    }

    public static AppsInfo getOurApps2(final Predicate<String> selector) {
        return getOurApps(packageInfo -> selector.apply(packageInfo.packageName));
    }

    /**
     * The synthetic system entry always passes. The WebView package passes only on the listed unit
     * types or OmniPlay. Otherwise a name must contain ".pelnoro." and must not be one of the
     * three excluded names. "client.p2p.pelnoro.com" contains ".pelnoro." too, so it has to be
     * excluded explicitly.
     */
    private static final Predicate<PackageInfo> predicateOurApps = packageInfo -> {
        if (packageInfo instanceof VirtualPackageInfo) {
            return true;
        }

        final String packageName = packageInfo.packageName;

        if ((ArrayUtils.contains(new UnitTypeConstants[]{UnitTypeConstants.PPHD_511, UnitTypeConstants.PPHD, UnitTypeConstants.RK3288_BOX_ANDROID7_RTL8821CS, UnitTypeConstants.RK3288_BOX_ANDROID7}, UnitTypeConstants.getUnitType()) ||
                UnitTypeConstants.isOmniPlay()) &&
                StringUtils.equals(packageName, "com.google.android.webview")) {
            return true;
        }

        return StringUtils.contains(packageName, ".pelnoro.") && !StringUtils.equals(packageName, "com.pelnoro.networkmanager") && !StringUtils.equals(packageName, "com.pelnoro.mobileview") && !StringUtils.equals(packageName, "client.p2p.pelnoro.com");
    };

    /**
     * Four fixed names, plus any name that starts with "com.pelnoro.config".
     */
    private static final Predicate<PackageInfo> isLegacyApp = packageInfo -> {
        final String packageName = packageInfo.packageName;
        switch (packageName) {
            case "com.pelnoro.updater":
            case "com.pelnoro.installer":
            case "com.pelnoro.watchdog":
            case "com.pelnoro.resources":
                return true;
        }

        if (StringEx.hasPrefix(packageInfo.packageName, "com.pelnoro.config")) {
            return true;
        }

        return false;
    };

    public static final Predicate<PackageInfo> predicateOurFilteredApps = packageInfo -> predicateOurApps.apply(packageInfo) && !isLegacyApp.apply(packageInfo);

    /**
     * Applies the product-app filter, then the caller's selector, and builds an AppInfo for each
     * match. It finally keeps only those whose enabled flag, read when each AppInfo is built, is
     * true.
     */
    public static AppsInfo getOurApps(final Predicate<PackageInfo> selector) {
        return new AppsInfo(
                ListsEx.filter(
                        new AppsInfo(
                                ListsEx.transform(
                                        ListsEx.filter(
                                                ListsEx.filter(getAllInstalledPackages(), predicateOurApps
                                                ),
                                                selector
                                        ), AppInfo::new
                                )
                        ).items, enabled
                )
        );
    }

    public static AppsInfo getOurApps() {
        return getOurApps(null);
    }

    public static AppsInfo getAllApps() {
        return new AppsInfo(
                ListsEx.transform(
                        getAllInstalledPackages(), AppInfo::new
                )
        );
    }

    /**
     * Reads the first space-separated token of Build.DISPLAY. If it starts with the prefix, the
     * rest is taken as a revision number. For example, that prefix followed by 12 on release 7.1.2
     * gives version name 7.1.2.12. Any failure, or a display without the prefix, yields null.
     */
    private static PackageInfo getSystemPackage() {
        try {
            final String buildDisplay = CollectionsEx.getFirst(ListsEx.of(StringUtils.split(Build.DISPLAY, " ")));

            if (StringUtils.startsWith(buildDisplay, BUILD_DISPLAY_PREFIX)) {
                final String revision = StringUtils.removeStart(buildDisplay, BUILD_DISPLAY_PREFIX);

                final int systemRevision = IntegerEx.valueOf(revision);

                final PackageInfo packageInfo = new VirtualPackageInfo();

                packageInfo.packageName = "android.system";
                packageInfo.versionName = Build.VERSION.RELEASE + "." + systemRevision;

                return packageInfo;
            }
        } catch (final Exception e) {
        }

        return null;
    }

    /**
     * Reads the flag captured when the AppInfo was built, not the live platform state that
     * isEnabled() queries.
     */
    public static final Predicate<AppInfo> enabled = AppInfo::isEnabled;

    /**
     * Unlike getInstalledPackages, this adds the synthetic system entry and is not cached.
     */
    private static List<PackageInfo> getAllInstalledPackages() {
        final List<PackageInfo> ret = new ArrayList<>(getInstance().getInstalledPackages(PackageManager.GET_META_DATA));

        if (getSystemPackage() != null) {
            ret.add(getSystemPackage());
        }

        return ret;
    }

    public static AppsInfo getApps(final Predicate<PackageInfo> selector) {
        return new AppsInfo(
                ListsEx.transform(
                        ListsEx.filter(
                                getInstalledPackages(),
                                selector
                        ), AppInfo::new
                )
        );
    }

    /**
     * Unlike the no-argument AppsInfo constructor, this leaves items null rather than an empty
     * list.
     */
    public static AppsInfo getApps() {
        return new AppsInfo(null);
    }

    private static boolean contains(final List<PackageInfo> packages, final String packageName) {
        for (final PackageInfo info : packages) {
            if (StringUtils.equalsIgnoreCase(info.packageName, packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first call lists installed packages and then asks for each PLAppConstants code that is
     * missing from that listing, adding any that resolve. Lookups that fail are ignored.
     */
    private static List<PackageInfo> getInstalledPackages() {
        if (_packages == null) {
            _packages = getInstance().getInstalledPackages(PackageManager.GET_META_DATA);
            for (final PLAppConstants app : PLAppConstants.values()) {
                if (!contains(_packages, app.getCode())) {
                    try {
                        final PackageInfo packageInfo = getInstance().getPackageInfo(app.getCode(), PackageManager.GET_META_DATA);
                        if (packageInfo != null) {
                            _packages.add(packageInfo);
                        }
                    } catch (final Exception e) {
                    }
                }
            }
        }
        return _packages;
    }

    public static Signature getSignature(final String packageName) {
        return ListsEx.getFirst(getSignatures(packageName));
    }

    public static List<Signature> getSignatures(final String packageName) {
        try {
            // Only an empty or failing lookup yields null; getSignature then takes the first
            // entry.
            final Signature[] signatures = getInstance().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (!ListsEx.isEmpty(signatures)) {
                return ListsEx.of(signatures);
            }
        } catch (final Exception e) {
        }
        return null;
    }

    /**
     * If the installed package has no signatures, the file is accepted only when the name is empty
     * or no such package is installed. Otherwise the file's comma-joined signature strings must
     * equal the installed ones exactly, in the same order, and a file without signatures is
     * rejected.
     */
    public static boolean isValidUpdate(final File file, final String packageName) {
        final String packageHash = getSignaturesHash(packageName);

        if (StringUtils.isEmpty(packageHash)) {
            return StringUtils.isEmpty(packageName) || getPackageInfo(packageName) == null;
        }

        final String fileHash = getSignaturesHash(file);

        if (StringUtils.isEmpty(fileHash)) {
            return false;
        }

        return StringUtils.equals(packageHash, fileHash);
    }

    public static Signature getSignature(final File file) {
        return ListsEx.getFirst(getSignatures(file));
    }

    public static List<Signature> getSignatures(final File file) {
        try {
            final Signature[] signatures = getInstance().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES).signatures;
            if (!ListsEx.isEmpty(signatures)) {
                return ListsEx.of(signatures);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins each signature's character form with commas; this is the string isValidUpdate
     * compares.
     */
    public static String getSignaturesHash(final File file) {
        return StringUtils.join(ListsEx.transform(getSignatures(file), Signature::toCharsString), ",");
    }

    public static String getSignaturesHash(final String packageName) {
        return StringUtils.join(ListsEx.transform(getSignatures(packageName), Signature::toCharsString), ",");
    }

    private static Signature systemSignature;

    /**
     * Uses the shell package's first signature as the platform signature. It is cached only once
     * found, so a null result is looked up again on the next call.
     */
    public static Signature getSystemSignature() {
        if (systemSignature == null) {
            systemSignature = getSignature("com.android.shell");
        }

        return systemSignature;
    }

    /**
     * Compares just the first signature of each side; any exception counts as not a system app.
     */
    public static boolean isSystemApp(final File file) {
        try {
            return ObjectEx.equals(
                    getSystemSignature(),
                    getSignature(file)
            );
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * Cached after the first call that does not throw; a null installer name is not cached and is
     * asked for again.
     */
    public static String getInstallerPackageName() {
        try {
            if (_installerPackageName == null) {
                final Context context = ContextEx.getInstance();
                _installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            return _installerPackageName;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the build is marked as a store build and the installer is one of the four
     * names below. The answer is cached after the first evaluation, and any exception yields
     * false.
     */
    public static boolean isStoreVersion() {
        boolean ret = false;
        try {
            if (_isStoreVersion == null) {
                _isStoreVersion = false;
                if (BuildConfigEx.isStoreVersion()) {
                    final String packageName = getInstallerPackageName();
                    if (!StringUtils.isEmpty(packageName)) {
                        switch (packageName) {
                            case "com.amazon.venezia":
                            case "com.android.vending":
                            case "com.google.play":
                            case "com.google.android.feedback":
                                _isStoreVersion = true;
                                break;
                        }
                    }
                }
            }
            ret = _isStoreVersion;
        } catch (final Exception e) {
        }
        return ret;
    }

    /**
     * Keyed by intent action alone, so intents that share an action get the same cached component
     * whatever their other fields.
     */
    private static final Map<String, ComponentName> cache = new HashMap<>();

    public static ComponentName getComponentForIntent(final Intent intent) {
        final String intentAction = intent.getAction();
        // Ping-pong intents skip resolution entirely and always get null.
        if (StringUtils.equals(PLSystemIntentConstants.PING_PONG.getCode(), intentAction)) {
            return null;
        }

        ComponentName component = cache.get(intentAction);
        if (component == null) {
            final PackageManager packageManager = getInstance();

            try {
                // Takes the first receiver the platform reports. Only a found component is cached,
                // so actions with no receiver are queried again each time.
                final List<ResolveInfo> packages = packageManager.queryBroadcastReceivers(intent, 0);
                if (!ListsEx.isEmpty(packages)) {
                    for (final ResolveInfo info : packages) {
                        component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                        break;
                    }
                }
                if (component != null) {
                    Log.w(TAG, "Component found for intent : " + intentAction + " > " + component);
                    cache.put(intentAction, component);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        if (component == null) {
            Log.w(TAG, "No component found for intent : " + intentAction);
        }

        return component;
    }

    public static boolean disablePackage(final String packageName) {
        return setPackageEnabledState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static boolean enablePackage(final String packageName) {
        return setPackageEnabledState(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * The flags argument is the new enabled state; the trailing 0 is the platform's own flags
     * parameter. Success is checked by reading the state back. Exceptions, such as a missing
     * permission or an unknown package, are caught and give false.
     */
    public static boolean setPackageEnabledState(final String packageName, final int flags) {
        final PackageManager packageManager = getInstance();
        boolean ret = false;

        try {
            packageManager.setApplicationEnabledSetting(packageName, flags, 0);

            if (flags == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                Log.d(TAG, "Enabled app " + packageName);
            } else {
                Log.d(TAG, "Disabled app " + packageName);
            }

            ret = packageManager.getApplicationEnabledSetting(packageName) == flags;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A marker type: predicateOurApps recognizes the synthetic system entry by checking instanceof
     * against it.
     */
    private static class VirtualPackageInfo extends PackageInfo {
    }

    public static class AppInfo {

        public String version;
        public String packageName;
        public String name;

        public boolean enabled;

        /**
         * Queries the platform live each time; an unknown package gives false.
         */
        public boolean isEnabled() {
            boolean ret = false;
            try {
                final ApplicationInfo info = PackageManagerEx.getInstance().getApplicationInfo(packageName, 0);
                ret = info.enabled;
            } catch (final PackageManager.NameNotFoundException ignored) {
            }
            return ret;
        }

        /**
         * The enabled flag is captured here once; later changes to the package do not update it.
         */
        public AppInfo(final PackageInfo packageInfo) {
            this(packageInfo.packageName, packageInfo.versionName);
            this.enabled = isEnabled();
        }

        public AppInfo(final String packageName, final String version) {
            this.version = version;
            this.packageName = packageName;
            this.name = getName(packageName);
        }

        /**
         * The order of replacements matters. For example, "com.pelnoro.media_unit" becomes
         * "media_unit" and then "mediaunit". "com.pelnoro.systemprovider" becomes "provider", and
         * the WebView package becomes "webview".
         */
        public static String getName(final String packageName) {
            String ret = packageName;

            ret = StringUtils.replace(ret, "com.pelnoro.", "");
            ret = StringUtils.replace(ret, "_", "");
            ret = StringUtils.replace(ret, "pelnoro", "");
            ret = StringUtils.replace(ret, "systemprovider", "provider");
            ret = StringUtils.replace(ret, "com.google.android.webview", "webview");

            return ret;
        }
    }

    public static class AppsInfo {
        public List<AppInfo> items = new ArrayList<>();

        public AppsInfo(final List<AppInfo> data) {
            items = data;
        }

        public AppsInfo() {
        }

        public AppInfo get(final String packageName) {
            return ListsEx.search(items, appInfo -> StringUtils.equalsIgnoreCase(packageName, appInfo.packageName));
        }

        public boolean contains(final String packageName) {
            return get(packageName) != null;
        }

        /**
         * Returns null when items is null or empty, or when building the JSON fails. Otherwise it
         * produces an object whose data array holds package and version pairs.
         */
        public String toJSON() {
            String ret = null;
            if (!ListsEx.isEmpty(items)) {
                try {
                    final JSONObject json = new JSONObject();
                    final JSONArray arr = new JSONArray();
                    json.put("data", arr);
                    for (final AppInfo item : items) {
                        final JSONObject o = new JSONObject();
                        o.put("package", item.packageName);
                        o.put("version", item.version);
                        arr.put(o);
                    }
                    ret = json.toString();
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        public List<Map<String, String>> toArray() {
            final List<Map<String, String>> ret = new ArrayList<>();
            for (final AppInfo item : items) {
                final Map<String, String> o = new HashMap<>();
                o.put("package", item.packageName);
                o.put("version", item.version);
                ret.add(o);
            }
            return ret;
        }

        /**
         * Both identifier types are sorted by display name, ignoring case, even when package names
         * are printed. Each entry is the identifier, a space, then the version, joined by the
         * separator.
         */
        public String toString(final AppIdentifierConstants type, final String separator) {
            String ret = null;
            switch (type) {
                case NAME:
                case PACKAGENAME: {
                    final List<AppInfo> appArray = new ArrayList<>(items);
                    Collections.sort(appArray,
                            (o1, o2) -> StringUtils.compareIgnoreCase(o1.name, o2.name)
                    );
                    ret = StringUtils.join(ListsEx.transform(
                            appArray,
                            item -> (type == AppIdentifierConstants.NAME ? item.name : item.packageName) + " " + item.version
                    ), separator);
                    break;
                }
            }
            return ret;
        }

        /**
         * Same ordering and layout as toString, but each version is reduced through
         * VersionEx.getBuildNumber.
         */
        public String toCompactString(final AppIdentifierConstants type, final String separator) {
            String ret = null;
            switch (type) {
                case NAME:
                case PACKAGENAME: {
                    final List<AppInfo> appArray = new ArrayList<>(items);
                    Collections.sort(appArray,
                            (o1, o2) -> StringUtils.compareIgnoreCase(o1.name, o2.name)
                    );
                    ret = StringUtils.join(ListsEx.transform(
                            appArray,
                            item -> (type == AppIdentifierConstants.NAME ? item.name : item.packageName) + " " + VersionEx.getBuildNumber(item.version)
                    ), separator);
                    break;
                }
            }
            return ret;
        }
    }

    public enum AppIdentifierConstants {NAME, PACKAGENAME;}
}
