/*
 * Keeps the disk tier of the web cache. A WebDiskCacheDatabase holds the entries, and header and
 * body files sit under a per-key folder. Entries from the memory cache come in through save, which
 * runs putSilent for each entry inside one database transaction. putSilent only refreshes an entry
 * whose checksum is unchanged, and otherwise writes the entry and purges back under maxSize. get
 * counts a hit only when the entry's files still exist on disk, and getStats turns those counters
 * into a hit rate.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnLruCacheListeners;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.web.HttpDiskResponse;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WebDiskCache {

    private static final String TAG = WebDiskCache.class.getName();
    private static final long MIN_CACHE_SIZE = (64 * 1024);
    public static final int CACHE_PATH_ID = 13;
    /**
     * Gives the folder name "webb13".
     */
    public static final String CACHE_PATH_NAME = "webb" + CACHE_PATH_ID;

    private WebDiskCacheTransactionLog dbTransactionLogFile;
    private WebDiskCacheDatabase database;
    public long maxSize;
    public long maxObjectSize;
    /**
     * Read from the database once at construction; purge asks the database for the current size
     * instead of using this field.
     */
    public long size;
    public long hitCount;
    public long missCount;
    public OnLruCacheListeners<WebDiskCacheResource> OnLruCacheListeners = new OnLruCacheListeners<>();

    public WebDiskCache(int size, int maxObjectSize) {
        this.maxSize = size;
        this.maxObjectSize = maxObjectSize;
        this.database = new WebDiskCacheDatabase();
        // The int arguments widen to long; the starting size comes from entries already stored in
        // the database.
        this.size = database.getSize();
        Log.d(TAG, "Loading database with " + database.getCount() + " items (" + StringUtils.join(database.getKeys(), ",") + ")");

    }

    public WebCacheSourceStats getStats() {
        WebCacheSourceStats ret = new WebCacheSourceStats();

        ret.hitCount = this.hitCount;
        ret.missCount = this.missCount;
        ret.totalCount = ret.hitCount + ret.missCount;
        if (ret.totalCount > 0) {
            // The hit rate is truncated to a whole percent: 3 hits and 1 miss give 75, and 2 hits
            // and 1 miss give 66.
            ret.hitRate = (int) ((((float) ret.hitCount) / ((float) ret.totalCount)) * 100);
        }

        return ret;
    }

    public SysUtils.MemInfo getMemInfo() {
        SysUtils.MemInfo res = new SysUtils.MemInfo();

        res.totalMem = this.maxSize;
        res.availMem = this.database.getSize();

        return res;
    }

    public static File getFile(String key, String extension) {
        return new File(WebDiskCache.getFolder(key), key + "." + extension);
    }

    public static File getFolder() {
        return PLStorage.getFolder(PLStorageFolderConstants.FILES, CACHE_PATH_NAME);
    }

    public WebDiskCacheResource touch(WebCacheResource<?> resource) {

        this.database.touch(resource.key);
        // Returns null when the database has no entry or its files are missing, and does not
        // change the hit or miss counts.
        return (WebDiskCacheResource) _get(resource.key);

    }

    public WebDiskCacheResource put(WebMemCacheResource resource) {

        //-- don't populate disk store if resource is the same
        WebDiskCacheDatabase.WebDiskCacheInfo diskCacheInfo = _getInfo(resource.key);
        // An unchanged checksum means the stored body is current, so only its recency is refreshed
        // and nothing is rewritten.
        if (diskCacheInfo != null && StringUtils.equals(diskCacheInfo.checksum, resource.getChecksum())) {
            touch(resource.key);
            return (WebDiskCacheResource) _get(resource.key);
        }

        return put(resource.key, resource.requestHeaders, resource.response, resource.checksum);
    }

    public void putSilent(WebMemCacheResource resource) {
        //-- don't populate disk store if resource is the same
        WebDiskCacheDatabase.WebDiskCacheInfo diskCacheInfo = _getInfo(resource.key);
        if (diskCacheInfo != null && StringUtils.equals(diskCacheInfo.checksum, resource.getChecksum())) {
            touch(resource.key);
        } else {
            put(resource.key, resource.requestHeaders, resource.response, resource.checksum);
            // Purging follows every real write, so a bulk save keeps the store near maxSize as it
            // goes.
            purge();
        }
    }

    public WebDiskCacheResource put(String key, Map<String, String> requestHeaders, HttpResponse response, String checksum) {

        Log.d(TAG, String.format(Locale.ENGLISH, "Saving cache.1 %s", key));

        var newcachedResource = WebDiskCacheResource.createFrom(key, requestHeaders, response, checksum);

        Log.d(TAG, String.format(Locale.ENGLISH, "Saving cache.2 %s", key));
        this.database.put(key, newcachedResource);

        return newcachedResource;
    }

    public void evict(String key) {
        this.database.remove(key);
    }

    public void remove(String key) {
        this.database.remove(key);
    }

    public WebCacheResource<HttpDiskResponse> get(String key) {

        var tmpCachedResource = this.database.get(key);

        // The database still has an entry but the header or body file is gone; the log shows which
        // file is missing and its path.
        if (tmpCachedResource != null && !tmpCachedResource.exists()) {
            Log.d(TAG, "Disk resource not found " + key + " - " + tmpCachedResource.getHeaderFile().exists() + " - " + tmpCachedResource.getBodyFile().exists());
            Log.d(TAG, "Disk resource not found " + key + " - " + tmpCachedResource.getHeaderFile().getAbsolutePath() + " - " + tmpCachedResource.getBodyFile().getAbsolutePath());
        }

        if (tmpCachedResource != null && tmpCachedResource.exists()) {
            this.hitCount++;
            return tmpCachedResource;
        }

        // A miss is counted both when there is no entry and when its files are missing.
        this.missCount++;
        return null;
    }

    private WebCacheResource<HttpDiskResponse> _get(String key) {
        var tmpCachedResource = this.database.get(key);

        if (tmpCachedResource == null || !tmpCachedResource.exists()) {
            return null;
        }

        return tmpCachedResource;
    }

    private WebDiskCacheDatabase.WebDiskCacheInfo _getInfo(String key) {
        return this.database.fetchItem(key);
    }

    private long _getSize(String key) {
        var dbItem = _getInfo(key);
        return (dbItem != null) ? dbItem.size : 0;
    }

    /**
     * The database is cleared first, and then the cache folder is deleted; a failed delete is
     * printed and the database stays empty.
     */
    public void clear() {
        this.database.clear();

        try {
            FileUtils.deleteDirectory(getFolder());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void touch(String key) {
        this.database.touch(key);
    }

    public void touch(WebDiskCacheResource resource) {
        if (resource != null) {
            database.touch(resource.key);
        }
    }

    public void purge() {
        // Evicts one entry at a time until the size is no more than maxSize. The loop also stops
        // when evict returns false, so it cannot spin forever when nothing more can be removed.
        while (this.database.getSize() > this.maxSize) {
            if (this.database.evict()) {
                Log.d(TAG, "Database purged to " + this.database.getCount() + " items and " + this.database.getSize() + " bytes");
            } else break;
        }
    }

    public static File getFile(String key) {
        // ".json" is appended only when the key has no extension: "a.png" stays as it is, and "a"
        // becomes "a.json".
        return new File(WebDiskCache.getFolder(key), key + (StringUtils.isEmpty(StringEx.getExtension(key)) ? ".json" : ""));
    }

    public static File getFolder(String key) {
        return PLStorage.getCacheFolder(new File(PLStorage.getFolder(PLStorageFolderConstants.FILES), CACHE_PATH_NAME), key);
    }

    public Set<String> getKeys() {
        // Copied into a HashSet, so duplicate keys collapse and the caller can change the set
        // without affecting the database.
        return new HashSet<>(ListsEx.trimToArray(this.database.getKeys(), new ArrayList<>()));
    }

    public void save(Map<String, WebMemCacheResource> resourceDictionary) {

        //-- bleed the memory cache resources in to the disk store
        if (!MapEx.isEmpty(resourceDictionary)) {

            try {

                // All puts share one transaction. An exception from any entry skips the commit and
                // is only printed.
                this.database.beginTransaction();

                for (String key : resourceDictionary.keySet()) {

                    WebMemCacheResource tmpCachedResource = resourceDictionary.get(key);
                    // Null values in the map are skipped.
                    if (tmpCachedResource != null) {
                        this.putSilent(tmpCachedResource);
                    }
                }

                this.database.commit();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void compact() {
        // Called by the warm-up job before the purges.
        this.database.vacuum();
    }

    public Collection<WebDiskCacheResource> getItems() {
        return null;
    }
}
