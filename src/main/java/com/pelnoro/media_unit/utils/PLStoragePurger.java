/*
 * Deletes stored files that the current response no longer needs, plus accessory files such as
 * part files, screenshots, old apps, temp files and log history, and can also wipe caches and web
 * state outright. purgeCache(response) collects the files still in use through listUsedFiles,
 * filters the files folder with listPurgeableFiles and isFilePurgeable, and deletes each leftover
 * through purge. It then runs purgeAccessoryFiles and stores the current place in the static field
 * purged. isPurgeRequired compares that field with the live place and checks free space against
 * ONE_GB. clearWebCacheAccessories runs a script in the shared WebView through a chain of steps on
 * the UI thread.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;
import android.webkit.WebView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.MediaDownloader;
import com.pelnoro.media_unit.objects.PLAnalyticsService;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLPlace;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLStaticFiles;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLUpdateAppJob;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.media_unit.views.PLWebViewDefault;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.EnvironmentEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.PLFileMetaData;
import com.pelnoro.shared.objects.PersistentCookieJar2;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.WebViewEx;
import com.pelnoro.shared.objects.web.OkHttpClientEx;
import com.pelnoro.shared.objects.web.WebkitCookieManagerProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PLStoragePurger {
    private static final String TAG = PLStoragePurger.class.getName();

    /**
     * 1024 * 1024 * 1024 is 1073741824, which still fits in an int before it is widened to long.
     * isPurgeRequired uses it as the minimum free space.
     */
    private static final long ONE_GB = 1024 * 1024 * 1024;
    /**
     * The 1024L makes the product 2147483648 be computed in long. In int arithmetic it would
     * exceed Integer.MAX_VALUE, which is 2147483647.
     */
    private static final long TWO_GB = 1024L * 1024 * 1024 * 2;

    /**
     * Returns true in every build, so each isEnabled guard in this class lets the work go ahead.
     */
    public static boolean isEnabled() {
        BuildConfigEx.isDebug();
        return true;
    }

    /**
     * Returns false, meaning the file is kept, when its name matches a storage-folder prefix, one
     * of the listed identity, config, font, OTA or certificate names, or when it sits directly in
     * the DATA folder. Any file that matches none of these returns true.
     */
    private static boolean isFilePurgeable(File file) {
        if (!isEnabled()) {
            return false;
        } else {
            // A prefix is compared only when it is non-empty, because every name starts with ""
            // and an empty prefix would otherwise protect every file.
            for (PLStorageFolderConstants code : PLStorageFolderConstants.values()) {
                if (!StringUtils.isEmpty(PLStorage.getPrefix(code)) && file.getName().startsWith(PLStorage.getPrefix(code))) {
                    return false;
                }
            }

            if (".nomedia".equals(file.getName())) {
                return false;
            }

            if ("proxySettings".equals(file.getName())) {
                return false;
            }

            if ("nomedia".equals(StringEx.getExtension(file))) {
                return false;
            }

            if ("ini".equals(StringEx.getExtension(file))) {
                return false;
            }

            if ("sshSalt".equals(file.getName())) {
                return false;
            }

            if ("uuid.dat".equals(file.getName())) {
                return false;
            }

            if ("id.dat".equals(file.getName())) {
                return false;
            }

            if ("id".equals(file.getName())) {
                return false;
            }

            if ("mac-ethernet.dat".equals(file.getName())) {
                return false;
            }

            if ("mac-mobile.dat".equals(file.getName())) {
                return false;
            }

            if ("mac-wifi.dat".equals(file.getName())) {
                return false;
            }

            if ("time.dat".equals(file.getName())) {
                return false;
            }

            if ("time".equals(file.getName())) {
                return false;
            }

            // These prefix checks ignore case, so "FONT_a.ttf" is kept as well. The ippappLib_ and
            // fill_ checks below are case-sensitive.
            if (StringUtils.startsWithIgnoreCase(file.getName(), "font_")) {
                return false;
            }
            if (StringUtils.startsWithIgnoreCase(file.getName(), "companyFont_")) {
                return false;
            }

            if (StringUtils.startsWithIgnoreCase(file.getName(), "commonSymbolFont_")) {
                return false;
            }

            if (StringUtils.startsWithIgnoreCase(file.getName(), "backlight")) {
                return false;
            }

            if (StringUtils.startsWithIgnoreCase(file.getName(), "ota.zip")) {
                return false;
            }

            if (StringUtils.startsWithIgnoreCase(file.getName(), "tempota.zip")) {
                return false;
            }

            if (StringUtils.startsWithIgnoreCase(file.getName(), "webcert_")) {
                return false;
            }

            if (file.getName().startsWith("ippappLib_")) {
                return false;
            }

            if (file.getName().startsWith("fill_")) {
                return false;
            }

            // The parent is compared with the folder that PLStorage.getFile(DATA, ...) resolves
            // to, so regular files placed directly in that folder are never purged. Files in its
            // subfolders do not match this check.
            if (file.isFile() && FileEx.equals(file.getParentFile(), PLStorage.getFile(PLStorageFolderConstants.DATA, "restartcounter.dat").getParentFile())) {
                return false;
            }

            // The certificate hash and revision files are matched by name only, so a file with the
            // same name in any scanned folder is kept.
            if (InstallWebCertsJob.getAssetsCertHashFile().getName().equals(file.getName())) {
                return false;
            }

            if (InstallWebCertsJob.getAssetsCertRevisionFile().getName().equals(file.getName())) {
                return false;
            }

            return true;
        }
    }

    /**
     * The PLFileMetaData entry for the file is cleared together with the file, so no metadata is
     * left behind for a deleted path.
     */
    private static void purge(File file) {
        if (!isEnabled()) {
            return;
        }

        if (file == null) {
            return;
        }

        Log.d(TAG, "Purging file " + file.getAbsolutePath());

        FileEx.deleteFile(file);
        PLFileMetaData.clear(file);
    }

    /**
     * Deletes files in APPS and PENDING_APPS whose FileEx.getAge is greater than age. An exception
     * ends the walk and is only printed.
     */
    public static void purgeApps(final int age) {
        try {
            FileEx.walkRecursiveFiles(
                    ListsEx.of(PLStorage.getFolder(PLStorageFolderConstants.APPS),
                            PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS)),
                    file -> FileEx.getAge(file) > age,
                    PLStorage::deleteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void purgeTemp(final int age) {
        try {
            FileEx.walkRecursiveFiles(
                    PLStorage.getFolder(PLStorageFolderConstants.TEMP),
                    file -> FileEx.getAge(file) > age,
                    PLStorage::deleteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The external cache is scanned only when external storage is available; the internal cache is
     * always scanned. An age of 0 removes every part file whatever its age. With age 3600000, a
     * part file of age 1000 is kept.
     */
    public static void purgePartFiles(final int age) {
        try {
            List<File> folders = new ArrayList<>();
            if (EnvironmentEx.isExternalStorageAvailable()) {
                folders.add(FileEx.getExternalCacheDir());
            }
            folders.add(ContextEx.getInstance().getCacheDir());

            FileEx.walkRecursiveFiles(folders,
                    file -> FileEx.isPartFile(file) && (age == 0 || FileEx.getAge(file) > age),
                    PLStorage::deleteFile);
        } catch (Exception e) {
        }
    }

    /**
     * This is the variant that purgeAccessoryFiles uses, so every part file is removed on each
     * accessory purge.
     */
    public static void purgePartFiles() {
        purgePartFiles(0);
    }

    /**
     * Removes screenshots older than 3600000. It then deletes the public update file when it is
     * past the same threshold, but only while PLUpdateStatusFile reports no update.
     */
    public static void purgeScreenshots() {
        try {
            FileEx.walkRecursiveFiles(
                    ListsEx.of(PLStorage.getFolder(PLStorageFolderConstants.SCREENSHOTS)),
                    file -> FileEx.getAge(file) > 3600000,
                    PLStorage::deleteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!PLUpdateStatusFile.isUpdating() && FileEx.getAge(PLUpdateAppJob.getPublicFile()) > 3600000) {
                FileEx.deleteFile(PLUpdateAppJob.getPublicFile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only APK files in the app folders are removed. Unlike purgeScreenshots, the public update
     * file is deleted here without checking update status; purgeAccessoryFiles calls this only
     * when no update is running.
     */
    public static void purgeApkCache() {
        try {
            FileEx.walkRecursiveFiles(
                    ListsEx.of(PLStorage.getFolder(PLStorageFolderConstants.APPS),
                            PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS)),
                    file -> FileEx.isApkFile(file) && FileEx.getAge(file) > 3600000,
                    PLStorage::deleteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (FileEx.getAge(PLUpdateAppJob.getPublicFile()) > 3600000) {
                FileEx.deleteFile(PLUpdateAppJob.getPublicFile());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Place of the response at the end of the last purgeCache call. It stays null until the first
     * call, and isPurgePlaceStale reads it.
     */
    public static PLPlace purged;

    /**
     * Adds to the set returned by MediaDownloader, then adds the sync file and each item's offline
     * storage and offline content files. With a null response, only the downloader's set and the
     * sync file are included.
     */
    public static Set<File> listUsedFiles(PLResponse response) {
        Set<File> result = MediaDownloader.getAllFiles(response);
        result.add(PLSyncJob.getFile());

        if (response != null) {
            for (PLItemBase item : response.getAllItems()) {
                result.add(item.getFileForOfflineStorage());
                result.add(item.getFileForOfflineContent());
            }
        }

        return result;
    }

    /**
     * Keeps only regular files that are not in the used set, not static files, and pass
     * isFilePurgeable. Directories are never returned.
     */
    public static List<File> listPurgeableFiles(final PLResponse response) {
        final Set<File> exclusions = listUsedFiles(response);

        return ListsEx.filter(
                PLStorage.listFiles(PLStorage.getFolderForFiles(), null),
                file -> (file.isFile()
                        && !exclusions.contains(file)
                        && !PLStaticFiles.contains(file)
                        && isFilePurgeable(file))
        );
    }

    /**
     * The file purge runs first, and purgeAccessoryFiles follows in the same try block. An
     * exception in either step skips the remaining steps of that block.
     */
    public static void purgeCache(PLResponse response) {
        if (!isEnabled()) {
            return;
        }

        try {
            Log.d(TAG, "Purging cache.1");
            Collection<File> purgeableFiles = listPurgeableFiles(response);
            Log.d(TAG, "Purging cache.3");
            if (purgeableFiles != null) {
                for (File file : purgeableFiles) {
                    purge(file);
                }
                Log.d(TAG, "Purging cache.4");
            }

            purgeAccessoryFiles();
            Log.d(TAG, "Purging cache.5");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs outside the try block, so even a failed purge records the current place as
        // purged.
        purged = PLResponse.getPlace(PLResponse.getInstance());
        Log.d(TAG, "Purging cache.6");
    }

    /**
     * Part files are removed regardless of age. Screenshots, temp files and, when no update is
     * running, apps are removed past the 3600000 threshold. The additionalFiles folders and
     * sync.dat are deleted, log and analytics history is trimmed with argument 7, and APKs are
     * removed last if no update is running.
     */
    public static void purgeAccessoryFiles() {
        Log.d(TAG, "purgeAccessoryFiles");

        if (!isEnabled()) {
            return;
        }

        purgePartFiles();

        purgeScreenshots();

        if (!PLUpdateStatusFile.isUpdating()) {
            purgeApps(3600000);
        }
        purgeTemp(3600000);

        FileEx.deleteDirectory(PLStorage.getFile(PLStorageFolderConstants.DATA, "additionalFiles"));

        PLLog.purgeHistory(7);
        PLSystemLog.purgeHistory(7);
        PLAnalyticsService.purgeHistory(7);

        // additionalFiles is deleted under FILES through PLStorage here, in addition to the copy
        // under DATA that FileEx removed above.
        PLStorage.deleteDirectory(new File(PLStorage.getFolder(PLStorageFolderConstants.FILES) + "/" + "additionalFiles"));
        PLStorage.deleteFile(new File(PLStorage.getFolder(PLStorageFolderConstants.FILES) + "/" + "sync.dat"));

        if (!PLUpdateStatusFile.isUpdating()) {
            purgeApkCache();
        }
    }

    /**
     * Uses the current response instance and discards any exception, including one from
     * getInstance.
     */
    public static void purgeCache() {
        try {
            purgeCache(PLResponse.getInstance());
        } catch (Exception e) {
        }
    }

    /**
     * True only when a purge has already run and the live place differs from the stored one. It
     * returns false before the first purge or when reading the place throws.
     */
    public static boolean isPurgePlaceStale() {
        try {
            return purged != null && !PLPlace.equals(purged, PLResponse.getInstance().getPlace());
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * A place change forces a purge even when space is plentiful. Otherwise a purge is needed when
     * PLStorage reports less than ONE_GB available.
     */
    public static boolean isPurgeRequired() {
        if (isPurgePlaceStale()) {
            return true;
        }

        return !PLStorage.isSizeAvailable(ONE_GB);
    }

    /**
     * Depends only on the FeaturePurgeCache boolean resource.
     */
    public static boolean canPurge() {
        if (!ApplicationEx.getInstance().getResources().getBoolean(R.bool.FeaturePurgeCache)) {
            return false;
        }

        return true;
    }

    public static void clearCache() {
        clearCache(false);
    }

    /**
     * Empties CACHE, FILES, PENDING_APPS and APPS, clears all file metadata, then deletes both
     * sync files. Unlike purgeCache, it does not consult the response.
     */
    public static void clearCache(final boolean clearStaticData) {
        Log.d(TAG, "clearCache.1");
        PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.CACHE));

        Log.d(TAG, "clearCache.2");
        PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.FILES),
                new Predicate<File>() {
                    @Override
                    public boolean apply(File file) {
                        // Unless clearStaticData is set, the predicate returns false for the same
                        // three font prefixes that isFilePurgeable protects, matched without
                        // regard to case.
                        if (!clearStaticData) {
                            if (StringUtils.startsWithIgnoreCase(file.getName(), "font_")) {
                                return false;
                            }
                            if (StringUtils.startsWithIgnoreCase(file.getName(), "companyFont_")) {
                                return false;
                            }

                            if (StringUtils.startsWithIgnoreCase(file.getName(), "commonSymbolFont_")) {
                                return false;
                            }
                        }
                        return true;
                    }
                });

        Log.d(TAG, "clearCache.3");
        PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.PENDING_APPS));

        Log.d(TAG, "clearCache.4");
        PLStorage.clearFolder(PLStorage.getFolder(PLStorageFolderConstants.APPS));

        Log.d(TAG, "clearCache.5");
        PLFileMetaData.clear();

        Log.d(TAG, "clearCache.6");
        FileEx.deleteFile(PLSyncJob.getFile());

        Log.d(TAG, "clearCache.7");
        FileEx.deleteFile(PLSyncJob.getLocalFile());

        Log.d(TAG, "clearCache.8");
    }

    /**
     * The WebCache instance may be null and is then skipped. The engine cache that is cleared is
     * the one matching the default web view class, either the WebView or the CrossWalk cache.
     */
    public static void clearWebCache() {
        WebCache webCache = WebCache.getInstance();
        if (webCache != null) {
            webCache.clear();
        }

        OkHttpClientEx.clearCache();
        PersistentCookieJar2.clearInstance();
        WebkitCookieManagerProxy.clearInstance();

        if (PLItemViewWeb.getDefaultWebViewClass() == PLWebViewDefault.class) {
            WebViewEx.clearCache();
        } else {
            CrossWalkEx.clearCache();
        }
    }

    public static void clearWebCacheAccessories() {
        clearWebCacheAccessories(null);
    }

    /**
     * Loads a blank page, runs clear.js, writes empty.html to FILES and loads it by file URL, runs
     * clear.js again, then calls the callback. Each later step is posted with 1000 as the second
     * argument, so the script runs against both pages.
     */
    public static void clearWebCacheAccessories(final Runnable callback) {
        Log.d(TAG, "go.2.1");
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "go.2.2");
                // The asset text is wrapped in an immediately invoked function, so its
                // declarations stay local to each evaluation.
                final String code = String.format(Locale.ENGLISH, "(function() {\n\n%s\n})();", AssetsEx.getString("clear.js"));
                final WebView webView = WebViewEx.getInstance();
                webView.loadData("<html><head></head><body></body></html>", MimeTypeConstants.HTML.value, "utf-8");

                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "go.2.3");
                        webView.evaluateJavascript(code, null);

                        ThreadEx.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "go.2.4");
                                File file = PLStorage.getFile(PLStorageFolderConstants.FILES, "empty.html");
                                FileEx.writeString(file, "<html><head></head><body></body></html>");
                                webView.loadUrl(FileEx.getUrl(file));

                                ThreadEx.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "go.2.5");
                                        webView.evaluateJavascript(code, null);

                                        ThreadEx.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "go.2.6");
                                                // The callback is optional; when it is null the
                                                // chain simply ends after the second script run.
                                                if (callback != null) {
                                                    callback.run();
                                                }
                                            }
                                        }, 1000);
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    }
                }, 1000);
            }
        });
    }
}
