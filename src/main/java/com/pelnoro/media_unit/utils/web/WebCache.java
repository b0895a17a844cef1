/*
 * Caches HTTP responses in two tiers, an in-memory LRU tier and an on-disk tier, and picks the
 * tier for each response by its size. Lookups try memory first and then disk. Two listeners link
 * the tiers: memory evictions are rewritten to disk, and disk evictions or removals unlink the
 * stored resource. Cache keys are MD5 hashes of a normalized URL plus the method, viewport and
 * selected headers, unless a query parameter on one host suffix supplies the key. Each put that
 * reaches the end notifies both change-listener lists. flush copies a memory snapshot to disk,
 * either directly or on the single-thread executor.
 */
package com.pelnoro.media_unit.utils.web;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.shared.objects.ChecksumUtils;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnLruCacheListener;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpCaches;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCache {
    /**
     * Default limits, in the units that response.getSize() reports. Each total is five times its
     * per-object limit (5242880 x 5 = 26214400), and the disk per-object limit is four times the
     * memory one.
     */
    private static final int CACHE_DISK_OBJECT_SIZE = 20971520;
    private static final int CACHE_DISK_SIZE = 104857600;
    private static final int CACHE_MEM_OBJECT_SIZE = 5242880;
    private static final int CACHE_MEM_SIZE = 26214400;
    private static final String TAG = "com.pelnoro.media_unit.utils.web.WebCache";
    private static WebCache instance;
    /**
     * The tiers are static but are assigned by each constructor call, so building another WebCache
     * replaces the tiers that every instance reads through getMemory and getDisk.
     */
    private static WebDiskCache diskCache;
    private static WebMemCache memCache;
    public OnChangedListeners<WebCache> OnChangedListeners;
    public OnChangedListeners<WebCache> OnChangedListenersOnUI;
    private boolean loaded;
    private boolean loading;
    /**
     * Because this executor has a single thread, flushes queued by flushAsync run one at a time,
     * in submission order.
     */
    public Executor webCacheExecutor;

    public static class WebCacheMemInfo {
        public SysUtils.MemInfo disk;
        public SysUtils.MemInfo memory;

        /**
         * Null-safe equality: the same reference, including two nulls, is equal; exactly one null
         * is unequal; otherwise both the memory and the disk MemInfo must match.
         */
        public static boolean equals(WebCacheMemInfo a, WebCacheMemInfo b) {
            if (a == b) {
                return true;
            }
            return (a == null || b == null || !SysUtils.MemInfo.equals(a.memory, b.memory) || !SysUtils.MemInfo.equals(a.disk, b.disk)) ? false : true;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("disk", this.disk.toJSON());
                json.put("memory", this.memory.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public WebCache(int memSize, int memObjectSize, int diskSize, int diskObjectSize) {
        this.loaded = false;
        this.loading = false;
        this.OnChangedListeners = new OnChangedListeners<>();
        this.OnChangedListenersOnUI = new OnChangedListeners<>(true);
        this.webCacheExecutor = ExecutorsEx.newSingleThreadExecutor();
        Log.d(TAG, "Init.1");
        Log.d(TAG, "Init.1a");
        diskCache = new WebDiskCache(diskSize, diskObjectSize);
        Log.d(TAG, "Init.2");
        memCache = new WebMemCache(memSize, memObjectSize);
        Log.d(TAG, "Init.3");
        // When the memory tier reports a removal with an old value, that entry is written to disk
        // with its headers, response and stored checksum, so eviction demotes the entry instead of
        // dropping it.
        memCache.OnLruCacheListeners.add((OnLruCacheListener<WebMemCacheResource>) (removed, key, oldValue, newValue) -> {
            if (removed && oldValue != null) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Downgrading cache %s from memory to disk", key));
                diskCache.put(key, oldValue.getRequestHeaders(), oldValue.getResponse(), oldValue.getChecksum());
            }
        });
        Log.d(TAG, "Init.4");
        // The old disk resource is unlinked when the listener reports it removed, or reports it
        // not removed with no new value; a report that carries a new value leaves the old one
        // linked.
        diskCache.OnLruCacheListeners.add((OnLruCacheListener<WebDiskCacheResource>) (removed, key, oldValue, newValue) -> {
            if (removed && oldValue != null) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Destroying cache %s", key));
                oldValue.unlink();
            } else if (!removed && newValue == null && oldValue != null) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Destroying cache %s", key));
                oldValue.unlink();
            }
        });
        Log.d(TAG, "Init.5");
    }

    public WebCacheStats getStats() {
        WebCacheStats stats = new WebCacheStats();
        stats.mem = memCache.getStats();
        stats.disk = diskCache.getStats();
        return stats;
    }

    public WebCache() {
        this(CACHE_MEM_SIZE, CACHE_MEM_OBJECT_SIZE, CACHE_DISK_SIZE, CACHE_DISK_OBJECT_SIZE);
    }

    public WebCacheMemInfo getMemInfo() {
        WebCacheMemInfo info = new WebCacheMemInfo();
        info.memory = getMemory().getMemInfo();
        info.disk = getDisk().getMemInfo();
        return info;
    }

    /**
     * Each tier's exception is swallowed so that the other tier's items are still returned.
     * Resources compare by key, so when a key sits in both tiers the memory entry, added first, is
     * the one kept.
     */
    public Set<WebCacheResource<?>> getItems() {
        Set<WebCacheResource<?>> items = new HashSet<>();
        try {
            items.addAll(memCache.getItems());
        } catch (Exception ignored) {
        }
        try {
            items.addAll(diskCache.getItems());
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Lazily builds one instance with the default sizes on the first call.
     */
    public static WebCache getInstance() {
        if (instance == null) {
            instance = new WebCache();
        }
        return instance;
    }

    /**
     * Tier choice uses strict "less than" checks. With the defaults, a size of 6000000 fails the
     * memory check (5242880) but passes the disk check (20971520), so it is stored on disk and any
     * memory copy for that key is dropped.
     */
    private WebCacheResource<?> put(String key, Map<String, String> requestHeaders, HttpResponse response, WebCacheResource<?> resource) {
        WebCacheResource<?> value = resource;
        if (response.getSize() < getMemory().objectMaxSize) {
            Log.d(TAG, String.format("Response was cached IN-MEMORY (%s)", FileEx.formatFileSize(response.getSize())));
            value = memCache.put(key, requestHeaders, response);
        } else if (response.getSize() < diskCache.maxObjectSize) {
            Log.d(TAG, String.format("Response was cached ON-DISK (%s)", FileEx.formatFileSize(response.getSize())));
            memCache.remove(key);
            value = diskCache.put(key, requestHeaders, response, HttpResponse.getChecksum(response));
        } else {
            Log.d(TAG, String.format("Response was not cached due to large size (%s)", FileEx.formatFileSize(response.getSize())));
            memCache.remove(key);
            diskCache.remove(key);
            if (value == null) {
                return new WebRedirectCacheResponse(response);
            }
        }
        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
        return value;
    }

    /**
     * No previous resource is passed, so an oversize response always comes back as the redirect
     * wrapper.
     */
    public WebCacheResource<?> put(WebRequest request, HttpResponse response) {
        return put(request, response, null);
    }

    public WebCacheResource<?> put(WebRequest request, HttpResponse newResponse, WebCacheResource<?> oldResponse) {
        return put(getCacheKey(request), request.request.headers, newResponse, oldResponse);
    }

    public WebCacheResource<?> get(String url, HttpMethodConstants method, Map<String, String> requestHeaders, SizeEx viewportSize) {
        return get(getCacheKey(url, method, requestHeaders, viewportSize));
    }

    /**
     * Disk is consulted only on a memory miss, and its result, whatever it is, is returned
     * unchanged.
     */
    private WebCacheResource<?> get(String key) {
        WebCacheResource<?> response = memCache.get(key);
        if (response == null) {
            return diskCache.get(key);
        }
        return response;
    }

    public WebCacheResource<?> get(WebRequest request) {
        return get(getCacheKey(request));
    }

    // Returns the cached entry only if the request matches the headers it varies on
    public WebCacheResource<?> peek(WebRequest request) {
        // Entries that do not exist, or that stored no request headers, are returned without any
        // Vary check. Only varied headers that the current request actually carries are compared,
        // trimmed and case-insensitive, so a stored " en" matches a request "EN", and a header
        // missing from the request never rejects.
        WebCacheResource<?> value = get(getCacheKey(request));
        if (value != null && WebCacheResource.exists(value) && !MapEx.isEmpty(value.getRequestHeaders())) {
            Map<String, String> vary = HttpCaches.getVaryCacheArgs(value.getRequestHeaders());
            for (Map.Entry<String, String> entry : vary.entrySet()) {
                if (request.request.headers.containsKey(entry.getKey()) && !StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(request.request.headers.get(entry.getKey())), StringUtils.trimToEmpty(entry.getValue()))) {
                    return null;
                }
            }
        }
        return value;
    }

    public WebMemCache getMemory() {
        return memCache;
    }

    public WebDiskCache getDisk() {
        return diskCache;
    }

    public void purge() {
        memCache.purge();
        diskCache.purge();
    }

    /**
     * The memory tier is cleared before the disk tier.
     */
    public void clear() {
        Log.d(TAG, "Clear.1");
        memCache.clear();
        Log.d(TAG, "Clear.2");
        diskCache.clear();
        Log.d(TAG, "Clear.3");
    }

    /**
     * On signage.example hosts with the PelnoRoCacheKey parameter, that value is the key itself,
     * unhashed. Otherwise the key is the MD5 of the normalized URL alone, with no method, header
     * or viewport parts, so it differs from the four-argument key for the same URL. Parse errors
     * fall through to the hash.
     */
    public static String getCacheKey(String url) {
        try {
            if (StringUtils.endsWith(URI.getHost(url), "signage.example") && URI.containsParam(url, "PelnoRoCacheKey")) {
                return URI.getParam(url, "PelnoRoCacheKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // requireNonNull makes a null MD5 result throw instead of returning a null key.
        return Objects.requireNonNull(ChecksumUtils.getMD5(getCacheUrl(url)));
    }

    /**
     * Applies the same key-parameter override as the string form, but reads the parameter from the
     * request's parsed params map. Otherwise it falls back to the four-part key, so one URL keys
     * differently here than through getCacheKey(String).
     */
    public static String getCacheKey(WebRequest request) {
        try {
            if (StringUtils.endsWith(URI.getHost(request.request.getOriginalUrl()), "signage.example") && request.request.params.containsKey("PelnoRoCacheKey")) {
                return request.request.params.get("PelnoRoCacheKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCacheKey(request.request.getOriginalUrl(), request.request.method, request.request.headers, request.viewportSize);
    }

    public static String getCacheKey(String url, HttpMethodConstants method, Map<String, String> requestHeaders, SizeEx viewportSize) {
        StringBuilder cacheUrl = new StringBuilder();
        cacheUrl.append(getCacheUrl(url));
        cacheUrl.append(method.name());
        if (viewportSize != null) {
            cacheUrl.append(String.format(Locale.ENGLISH, "viewPortWidth=%d", Integer.valueOf(viewportSize.w)));
            cacheUrl.append(String.format(Locale.ENGLISH, "viewPortHeight=%d", Integer.valueOf(viewportSize.h)));
        }
        if (requestHeaders != null) {
            if (requestHeaders.containsKey("Range")) {
                cacheUrl.append(String.format(Locale.ENGLISH, "range=%s", requestHeaders.get("Range")));
            }
            if (requestHeaders.containsKey("Accept") && !StringUtils.equals("*/*", requestHeaders.get("Accept"))) {
                cacheUrl.append(String.format(Locale.ENGLISH, "accept=%s", requestHeaders.get("Accept")));
            }
            if (requestHeaders.containsKey("Authorization")) {
                cacheUrl.append(String.format(Locale.ENGLISH, "authorization=%s", requestHeaders.get("Authorization")));
            }
        }
        cacheUrl.append(":v=3");
        String cacheKey = Objects.requireNonNull(ChecksumUtils.getMD5(cacheUrl.toString()));
        Log.d(TAG, "Web cachekey = " + cacheKey);
        return cacheKey;
    }

    // Strips volatile query parameters so that the same resource maps to one cache url
    public static String getCacheUrl(String url) {
        try {
            // Hosts that do not end in the suffix are left alone apart from the trailing-slash
            // removal at the end.
            String host = URI.getHost(url);
            if (StringUtils.endsWith(host, "signage.example")) {
                // Only hosts of the numbered fileserver form also lose their timestamp and
                // validSeconds parameters.
                if (host.matches("fileserver\\d+.signage.example")) {
                    url = URI.withoutQuery(url, "timestamp");
                    url = URI.withoutQuery(url, "validSeconds");
                }
                url = URI.withoutQuery(url, "time");
                // For the calendar endpoint, startTime and endTime are always dropped; the url
                // parameter is dropped only when it points at the default-calendar script.
                if (StringUtils.equalsIgnoreCase(URI.getBaseFilename(url), "fetchICalendarEvents.JSON.php")) {
                    if (URI.hasQuery(url, "url") && StringUtils.containsIgnoreCase(URI.getParam(url, "url"), "fetchDefaultICalCalendar.JSON.php")) {
                        url = URI.withoutQuery(url, "url");
                        url = URI.withoutQuery(url, "startTime");
                        url = URI.withoutQuery(url, "endTime");
                    } else {
                        url = URI.withoutQuery(url, "startTime");
                        url = URI.withoutQuery(url, "endTime");
                    }
                    // Drop a trailing bare numeric parameter
                    int lastIndex = url.lastIndexOf("&");
                    // Example: "...?a=1&42" cuts at the last "&" because "42" is numeric, leaving
                    // "...?a=1". With no "&", "x.php?7" cuts at "?" and becomes "x.php". A
                    // trailing "&" stays, because isNumeric("") is false.
                    if (lastIndex == -1) {
                        lastIndex = url.lastIndexOf("?");
                    }
                    if (lastIndex != -1 && StringUtils.isNumeric(url.substring(lastIndex + 1))) {
                        url = url.substring(0, lastIndex);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return StringUtils.removeEnd(url, "/");
    }

    public void touch(WebCacheResource<?> resource) {
        // Dispatches on the runtime type; any other resource type is ignored.
        if (resource instanceof WebMemCacheResource) {
            getMemory().touch((WebMemCacheResource) resource);
        } else if (resource instanceof WebDiskCacheResource) {
            getDisk().touch((WebDiskCacheResource) resource);
        }
    }

    public Executor getWebCacheExecutor() {
        return this.webCacheExecutor;
    }

    public void flushAsync() {
        getWebCacheExecutor().execute(this::flush);
    }

    /**
     * The memory snapshot is taken first and then saved to the disk tier; the two phases are timed
     * and logged separately.
     */
    public void flush() {
        long snapshotStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "Taking snapshot of db...");
        Map<String, WebMemCacheResource> snapshot = getMemory().snapshot();
        Log.d(TAG, String.format("Snapshotted db in %d ms", Long.valueOf(SystemClock.elapsedRealtime() - snapshotStart)));
        long flushStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "Flushing db...");
        getDisk().save(snapshot);
        Log.d(TAG, String.format("Flushed db in %d ms", Long.valueOf(SystemClock.elapsedRealtime() - flushStart)));
    }

    /**
     * Union of the key sets of both tiers; a key held in both appears once.
     */
    public Set<String> getKeys() {
        Set<String> keys = new HashSet<>();
        SetEx.addAll(keys, getMemory().getKeys());
        SetEx.addAll(keys, getDisk().getKeys());
        return keys;
    }
}
