/*
 * Maps each PLStorageFolderConstants kind to a folder on the device, choosing app-private,
 * external or system paths by unit type, Android version and store or emulator checks. Files in a
 * folder are named with a per-kind prefix such as "log_". getFile, getFiles and deleteFiles all go
 * through getFolder and getPrefix, so several kinds can share one folder and still be told apart
 * by prefix. exportedPath turns an absolute path back into a "prettyName/rest" form.
 * isSizeAvailable weighs free space in the files folder against a fixed 150 MiB reserve, and the
 * lazily built prefix map is the only shared state.
 */
package com.pelnoro.media_unit.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLVersion;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.EnvironmentEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.PLFileMetaData;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PLStorage extends FileEx {

    private static final String TAG = PLStorage.class.getName();
    private static final int CACHE_FOLDER_NAME_LENGTH = 18;
    /**
     * Maps each kind to its file name prefix and is filled once by getPrefixes; kinds not in it
     * have no prefix.
     */
    private static Map<PLStorageFolderConstants, String> prefixes;

    /**
     * Only the FILES folder is returned, as a one-element collection.
     */
    public static Collection<File> getFolders() {
        final Collection<File> result = new ArrayList<>();
        result.add(getFolder(PLStorageFolderConstants.FILES));
        return result;
    }

    /**
     * Builds the path as folder + "/" + prefix + filename; e.g. LOGS with "a.txt" has the prefix
     * "log_" and so resolves into the FILES folder, giving "<root>/pelnoro/files/log_a.txt".
     */
    public static File getFile(final PLStorageFolderConstants folder, final String filename) {
        return new File(getFolder(folder).getAbsolutePath() + "/" + getPrefix(folder) + filename);
    }

    /**
     * Builds the map on the first call and returns the same instance on every later call.
     */
    private static Map<PLStorageFolderConstants, String> getPrefixes() {
        if (prefixes == null) {
            prefixes = new HashMap<>();
            prefixes.put(PLStorageFolderConstants.LOGS, "log_");
            prefixes.put(PLStorageFolderConstants.ERROR_LOGS, "errlog_");
            prefixes.put(PLStorageFolderConstants.STATS, "stat_");
            prefixes.put(PLStorageFolderConstants.NET_LOGS, "netlog_");
            prefixes.put(PLStorageFolderConstants.PROPERTIES, "prop_");
            prefixes.put(PLStorageFolderConstants.PLAY_LOGS, "playlog_");
            prefixes.put(PLStorageFolderConstants.SYSTEM_LOGS, "syslog_");
            prefixes.put(PLStorageFolderConstants.SYSTEM_ERROR_LOGS, "syserrlog_");
            prefixes.put(PLStorageFolderConstants.TRACKING_LOG, "tracking_");
            prefixes.put(PLStorageFolderConstants.WEB_LOG, "weblog_");
        }

        return prefixes;
    }

    /**
     * Returns "" rather than null for kinds without a prefix, so callers can concatenate and call
     * startsWith directly; with "" every file name in the folder matches.
     */
    public static String getPrefix(final PLStorageFolderConstants folder) {
        final String result = getPrefixes().get(folder);

        if (StringUtils.isEmpty(result)) {
            return "";
        }

        return result;
    }

    /**
     * Gives "<root>/pelnoro", with the root chosen per kind by getExternalStorageDirectory.
     */
    private static File getBaseFolder(PLStorageFolderConstants name) {
        return new File(getExternalStorageDirectory(name).getAbsolutePath(), "pelnoro");
    }

    public static File getStorageDowngradeSourceDir() {
        return ContextEx.getInstance().getApplicationContext().getFilesDir();
    }

    /**
     * The playerPrefix flag does not change the result; the call resolves exactly as
     * getFolder(name).
     */
    public static File getFolder(final PLStorageFolderConstants name, final boolean playerPrefix) {
        return getFolder(name);
    }

    public static File getFolder(final PLStorageFolderConstants name, final String child) {
        return new File(getFolder(name), child);
    }

    /**
     * Checks run in order and the first match wins, so PENDING_APPS, SDCARD, SCREENSHOTS and the
     * script and data kinds are caught before the generic rules. Several branches recurse
     * (SCREENSHOTS via CACHE, SCRIPTS_* via SCRIPTS via PERSISTENT_DATA); e.g. SCRIPTS_DATA on an
     * A7 box becomes /data/system/pelnoro_scripts/data.
     */
    public static File getFolder(final PLStorageFolderConstants name) {
        final File result;
        // Before Lollipop, and on the RK3288 Android 7 box, pending apps live under the app's
        // external files dir in pelnoro/pending_apps.
        if (name == PLStorageFolderConstants.PENDING_APPS && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = new File(new File(ContextEx.getInstance().getExternalFilesDir(null), "pelnoro"), "pending_apps");
        } else if (name == PLStorageFolderConstants.PENDING_APPS && UnitTypeConstants.getUnitType() == UnitTypeConstants.RK3288_BOX_ANDROID7) {
            result = new File(new File(ContextEx.getInstance().getExternalFilesDir(null), "pelnoro"), "pending_apps");
        } else if (name == PLStorageFolderConstants.SDCARD) {
            // SDCARD skips the per-unit root choice and uses the platform external storage root
            // directly.
            result = new File(Environment.getExternalStorageDirectory(), "pelnoro");
        } else if (name == PLStorageFolderConstants.SCREENSHOTS) {
            // Screenshots go under the external files dir's cache folder when
            // isExternalScreenshotStorage allows it, otherwise under the CACHE kind's folder.
            if (isExternalScreenshotStorage())
                result = new File(new File(ContextEx.getInstance().getExternalFilesDir(null), "cache"), "screenshots");
            else
                result = new File(getFolder(PLStorageFolderConstants.CACHE), "screenshots");
        } else if (name == PLStorageFolderConstants.PERSISTENT_DATA) {
            // A7 boxes keep persistent data under /data/system and other units directly under
            // /data; SCRIPTS and OTA_SAFE_DATA are built on top of this choice.
            if (UnitTypeConstants.isA7Box())
                result = new File("/data/system");
            else
                result = new File("/data");
        } else if (name == PLStorageFolderConstants.SCRIPTS) {
            result = new File(getFolder(PLStorageFolderConstants.PERSISTENT_DATA), "pelnoro_scripts");
        } else if (name == PLStorageFolderConstants.SCRIPTS_DATA) {
            result = new File(getFolder(PLStorageFolderConstants.SCRIPTS), "data");
        } else if (name == PLStorageFolderConstants.SCRIPTS_STATIC) {
            result = new File(getFolder(PLStorageFolderConstants.SCRIPTS), "static");
        } else if (name == PLStorageFolderConstants.SCRIPTS_ONESHOT) {
            result = new File(getFolder(PLStorageFolderConstants.SCRIPTS), "oneshot");
        } else if (name == PLStorageFolderConstants.OTA_SAFE_DATA) {
            result = new File(getFolder(PLStorageFolderConstants.PERSISTENT_DATA), "pelnoro");
        } else if (name == PLStorageFolderConstants.EXTERNAL_DATA) {
            result = new File(ContextEx.getInstance().getExternalFilesDir(null), "pelnoro");
        } else if (isInternalStorage(name)) {
            // INTERNAL_DATA and DATA use the base "pelnoro" folder itself, with no subfolder.
            result = new File(getBaseFolder(name).getAbsolutePath());
        } else if (!StringUtils.isEmpty(getPrefix(name))) {
            // prefixed folders share the files folder, except resources and assets
            if (name == PLStorageFolderConstants.RESOURCES) {
                result = new File(getBaseFolder(name).getAbsolutePath(), "resources");
            } else if (name == PLStorageFolderConstants.ASSETS) {
                result = new File(getBaseFolder(name).getAbsolutePath(), "assets");
            } else {
                try {
                    // E.g. STATS and NET_LOGS both land in <root>/pelnoro/files.
                    result = getFolder(PLStorageFolderConstants.FILES);
                } finally {
                }
            }
        }

        // folder named after the constant
        else {
            // E.g. CACHE gives <root>/pelnoro/cache and FILES gives <root>/pelnoro/files.
            result = new File(getBaseFolder(name).getAbsolutePath(), name.name().toLowerCase());
        }
        // Paths shorter than three characters only cause a debug log line; the folder is still
        // returned.
        if (StringUtils.length(result.getAbsolutePath()) < 3) {
            Log.d("d", "No folder for " + name.name());
        }

        return result;
    }

    private static boolean isExternalStorageAvailable() {
        return true;
    }

    /**
     * Only INTERNAL_DATA and DATA count as internal; getExternalStorageDirectory keeps them on the
     * app files dir on the older-Android path.
     */
    private static boolean isInternalStorage(final PLStorageFolderConstants name) {
        switch (name) {
            case INTERNAL_DATA:
            case DATA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Chooses the root to which getBaseFolder adds "pelnoro", and earlier checks win.
     * OMNIPLAY_RK3288_22 units, store builds, emulators and generic Android units use the app
     * files dir, EXTERNAL_DATA gets the external files dir, and non-internal kinds on Android N or
     * lower use the shared external storage. Anything else ends at the app files dir.
     */
    private static File getExternalStorageDirectory(PLStorageFolderConstants constants) {
        if (UnitTypeConstants.getUnitTypeFromSystem() == UnitTypeConstants.OMNIPLAY_RK3288_22) {
            if (ContextEx.getInstance().getApplicationContext().getFilesDir().canWrite())
                return ContextEx.getInstance().getApplicationContext().getFilesDir();
            else {
                final File internalSd = getInternalSd();
                // If no usable internal SD is found, the unwritable files dir is still returned.
                return internalSd != null ? internalSd : ContextEx.getInstance().getApplicationContext().getFilesDir();
            }
        }
        if (PackageManagerEx.isStoreVersion())
            return ContextEx.getInstance().getApplicationContext().getFilesDir();
        if (SysUtils.isEmulator())
            return ContextEx.getInstance().getApplicationContext().getFilesDir();
        if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType()))
            return ContextEx.getInstance().getApplicationContext().getFilesDir();
        if (constants == PLStorageFolderConstants.EXTERNAL_DATA) {
            return ContextEx.getInstance().getExternalFilesDir(null);
        } else if (constants == PLStorageFolderConstants.INTERNAL_DATA) {
            return ContextEx.getInstance().getApplicationContext().getFilesDir();
        }

        // Shared external storage is used only on Android N (API 24) or lower; newer versions fall
        // through to the app files dir.
        if (isExternalStorageAvailable() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            final File externalDir;
            if (isInternalStorage(constants)) {
                externalDir = ContextEx.getInstance().getApplicationContext().getFilesDir();
            } else {
                externalDir = getActualExternalStorageDirectory();
            }
            return externalDir;
        }
        return ContextEx.getInstance().getApplicationContext().getFilesDir();
    }

    /*
     * check if old system provider (build) is installed
     */
    public static boolean withOldSystemProvider() {
        // Returns true only when a version string is found, it parses, and its build number is
        // below 300; e.g. build 299 gives true and build 300 gives false.
        String version = PackageManagerEx.getVersion(PLAppConstants.SYSTEM_PROVIDER.getCode());
        if (version == null) return false;
        PLVersion ver = PLVersion.fromString(version);
        if (ver == null) return false;
        return ver.build < 300;
    }

    /**
     * Prefers the PLExternalStorage directory when it is allowed and available, otherwise takes
     * EnvironmentEx's external directory, and creates the chosen folder before returning it.
     */
    public static File getActualExternalStorageDirectory() {
        File externalDir = null;
        if (PLExternalStorage.isAllowed() && PLExternalStorage.isAvailable()) {
            externalDir = PLExternalStorage.getDirectory();
        }
        if (externalDir == null) {
            externalDir = EnvironmentEx.getExternalStorageDirectory();
        }
        mkdirs(externalDir);
        return externalDir;
    }

    public static File getFolderForFiles() {
        return getFolder(PLStorageFolderConstants.FILES);
    }

    public static File getFolderForCache() {
        return getFolder(PLStorageFolderConstants.CACHE);
    }

    public static List<File> getFiles(final EnumSet<PLStorageFolderConstants> folders) {
        final List<File> result = new ArrayList<>();

        for (final PLStorageFolderConstants i : folders) {
            result.addAll(getFiles(i));
        }

        return result;
    }

    /**
     * Lists files in the kind's folder whose names start with its prefix, so kinds sharing the
     * FILES folder see only their own files; a null or empty listing becomes a new, mutable empty
     * list.
     */
    public static List<File> getFiles(final PLStorageFolderConstants folder) {
        final String prefix = getPrefix(folder);
        final File[] files = getFolder(folder).listFiles((dir, name) -> name.startsWith(prefix));

        if (ListsEx.isEmpty(files)) {
            return new ArrayList<>();
        }

        return new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Folders that cannot be listed (listFiles gives null) are skipped rather than treated as
     * errors.
     */
    public static Collection<File> listFiles(final Collection<File> folders, final FileFilter filter) {
        final Collection<File> result = new ArrayList<>();

        for (final File i : folders) {
            final File[] list = i.listFiles(filter);

            if (list == null) {
                continue;
            }

            result.addAll(Arrays.asList(list));
        }

        return result;
    }

    /**
     * A null filter lists everything, and a null listing becomes an empty list; the result comes
     * from Arrays.asList and is fixed-size.
     */
    public static Collection<File> listFiles(final File folder, final FileFilter filter) {
        File[] result;

        if (filter != null) {
            result = folder.listFiles(filter);
        } else {
            result = folder.listFiles();
        }

        return Arrays.asList(result != null ? result : new File[0]);
    }

    private static void deleteFiles(final Collection<File> files) {
        if (CollectionsEx.isEmpty(files)) {
            return;
        }

        for (final File i : files) {
            deleteFile(i);
        }
    }

    /**
     * A null file counts as already deleted; the file's metadata record is cleared before the file
     * itself is deleted.
     */
    public static boolean deleteFile(final File file) {
        if (file == null) {
            return true;
        }

        PLFileMetaData.clear(file);

        return FileEx.deleteFile(file);
    }

    public static void deleteFiles(final PLStorageFolderConstants folder) {
        // Deletes only files carrying the kind's prefix, so deleting LOGS leaves STATS files in
        // the shared folder; a kind without a prefix matches every file in its folder.
        deleteFiles(listFiles(getFolder(folder), file -> file.getName().startsWith(getPrefix(folder))));
    }

    public static void deleteFiles(final EnumSet<PLStorageFolderConstants> folders) {
        for (final PLStorageFolderConstants i : folders) {
            deleteFiles(i);
        }
    }

    /**
     * Rewrites an absolute path as "<prettyName>/<rest>" using the longest folder path it starts
     * with. E.g. if SCRIPTS_DATA is /data/pelnoro_scripts/data, then
     * "/data/pelnoro_scripts/data/x.sh" becomes its prettyName + "/x.sh". Paths under no known
     * folder come back unchanged.
     */
    public static String exportedPath(String path) {
        // longest folder paths first, so the most specific folder matches
        final List<PLStorageFolderConstants> folders = ListsEx.sorted(new ArrayList<PLStorageFolderConstants>(), PLStorageFolderConstants.values(), new Comparator<PLStorageFolderConstants>() {
            @Override
            public int compare(final PLStorageFolderConstants first, final PLStorageFolderConstants second) {
                // Arguments are swapped to sort by descending path length. This way SCRIPTS_DATA
                // (".../pelnoro_scripts/data") is tested before SCRIPTS.
                return LongEx.compare(getFolder(second).getAbsolutePath().length(), getFolder(first).getAbsolutePath().length());
            }
        });

        if (!ListsEx.isEmpty(folders)) {
            for (final PLStorageFolderConstants i : folders) {
                final String name = i.prettyName();
                final String folderPath = getFolder(i).getAbsolutePath();
                if (path.startsWith(folderPath)) {
                    String suffix = StringEx.trimPrefix(path, folderPath);
                    // Inside a folder the suffix starts with "/", and trimming it keeps the result
                    // from having "name//file".
                    String result = name + "/" + StringEx.trimPrefix(suffix, "/");
                    path = result;
                    break;
                }
            }
        }

        return path;
    }

    /**
     * The subfolder is the first two characters of name, e.g. "ab12cd" goes under folder/ab; a
     * name shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public static File getCacheFolder(final File folder, final String name) {
        return new File(folder, name.substring(0, 2));
    }

    /**
     * True only when free space minus the 150 MiB reserve is strictly greater than needed; e.g.
     * 200 MiB free leaves 50 MiB, so a 50 MiB request is refused.
     */
    public static boolean isSizeAvailable(final long needed) {
        final long available = getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath()));
        if (available - getReservedFreeSpace() > needed) {
            return true;
        }

        return false;
    }

    public static long getAvailableSize() {
        return getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath()));
    }

    /**
     * Applies global permissions only on units reported as OTA-updated.
     */
    private static void setGlobalPermissionsIfRequired(final File path) {
        if (UnitTypeConstants.isOtaUpdated()) {
            setGlobalPermissions(path);
        }
    }

    /**
     * External screenshot storage applies only up to Android 10 (Q), and never on the three unit
     * types listed, as reported by the system provider.
     */
    public static boolean isExternalScreenshotStorage() {
        return  Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && UnitTypeConstants.getUnitTypeFromSystemProvider() != UnitTypeConstants.OMNIPLAY_RK3288_22 && UnitTypeConstants.getUnitTypeFromSystemProvider() != UnitTypeConstants.OMNIPLAY_RK3399_28 && UnitTypeConstants.getUnitTypeFromSystemProvider() != UnitTypeConstants.PHILIPS_4550D;
    }

    public static long getReservedFreeSpace() {
        // 150 * 1024 * 1024 = 157,286,400 bytes, computed in int and widened to long on return.
        return 150 * 1024 * 1024;
    }

    /**
     * Returns /mnt/internal_sd only if it is a writable directory that reports a total size above
     * zero; any exception during the check gives null.
     */
    public static File getInternalSd() {
        File internalSd = null;
        try {
            String sdPath = "/mnt/internal_sd";
            File sdDir = new File(sdPath);
            // check if folder exists, can write and has a size
            if (sdDir.isDirectory() && sdDir.canWrite() && SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE, sdDir).totalBytes > 0L) {
                    internalSd = sdDir;
            }
        } catch (Exception e) {
            ;
        }
        return internalSd;
    }
}
