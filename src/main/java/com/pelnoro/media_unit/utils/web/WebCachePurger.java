/*
 * Runs cache maintenance on its own single-thread executor. Each run flushes the memory tier to
 * disk, purges both tiers, deletes legacy folders and any file whose name is not a current key,
 * and then compacts the disk tier. start repeats this work every INTERVAL, and purge queues a
 * single run. Both paths share the one executor thread, so runs never overlap.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;

public class WebCachePurger {
    private static final int INTERVAL = 3600000;
    private static final String TAG = "com.pelnoro.media_unit.utils.web.WebCachePurger";
    private static WebCachePurger instance;
    private static final Executor executor = ExecutorsEx.newSingleThreadExecutor();
    private boolean running = false;
    private final Runnable onTick = this::onTick;

    public static WebCachePurger getInstance() {
        if (instance == null) {
            instance = new WebCachePurger();
        }
        return instance;
    }

    /**
     * One-shot: running is never reset, so later calls return at once. The first run is handed to
     * the executor with INTERVAL.
     */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        ThreadEx.runOnExecutor(executor, this.onTick, INTERVAL);
    }

    private void onTick() {
        purgeData();
        // Requeues itself after each run, which makes the cycle repeat.
        ThreadEx.runOnExecutor(executor, this.onTick, INTERVAL);
    }

    public void purge() {
        executor.execute(this::purgeData);
    }

    /**
     * The flush comes before the purge so that entries held only in memory reach disk. The
     * redundant-file scan comes after, so it checks against the keys that remain. Compaction runs
     * last, on what is left.
     */
    private void purgeData() {
        WebDiskCache disk;
        WebCache cache = WebCache.getInstance();
        if (cache != null) {
            Log.d(TAG, "Saving database");
            cache.flush();
            Log.d(TAG, "Purging database");
            cache.purge();
        }
        Log.d(TAG, "Purging legacy");
        purgeLegacy();
        Log.d(TAG, "Purging redundant files");
        purgeRedundantFiles();
        if (cache != null && (disk = cache.getDisk()) != null) {
            Log.d(TAG, "Compacting database");
            disk.compact();
        }
    }

    public static void purgeRedundantFiles() {
        try {
            final File rootDir = WebDiskCache.getFolder();
            WebCache cache = WebCache.getInstance();
            if (cache != null) {
                // Keys from both tiers are collected once before the walk. A file survives only if
                // its base name is one of them; empty folders are then removed. Errors are
                // printed, not rethrown.
                final Set<String> keys = cache.getKeys();
                // Delete every file whose base name is no longer a known cache key
                FileEx.walkRecursiveFiles(rootDir, file -> !SetEx.contains(keys, FileEx.getBaseName(file)), (FileEx.FileWalkCallback) FileEx::deleteFile);
                FileEx.deleteEmptyFolders(rootDir);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void purgeLegacy() {
        // Deletes the folders webb, webb1, and so on up to CACHE_PATH_ID minus one; index 0 gets
        // no suffix. Each folder's contents are cleared before the directory is deleted, and a
        // failure on one folder is printed while the loop moves on.
        for (int i = 0; i < WebDiskCache.CACHE_PATH_ID; i++) {
            try {
                try {
                    String folderName = String.format(Locale.ENGLISH, "webb%s", i > 0 ? String.valueOf(i) : "");
                    File folderCache = new File(PLStorage.getFolder(PLStorageFolderConstants.CACHE), folderName);
                    if (folderCache.exists()) {
                        FileEx.clearFolder(folderCache);
                        Log.d(TAG, "Purging legacy " + folderName);
                        FileUtils.deleteDirectory(folderCache);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            } catch (Exception error) {
                error.printStackTrace();
                return;
            }
        }
    }
}
