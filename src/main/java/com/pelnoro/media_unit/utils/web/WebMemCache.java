/*
 * Keeps HTTP responses in memory in an Android LruCache whose capacity is counted in the sizes
 * each WebMemCacheResource reports, not in entry count. put wraps a response into a resource and
 * stores it under a key. get and touch refresh an entry's recency and count toward the hit and
 * miss statistics. peek, snapshot, getItems and getKeys read a snapshot copy and do neither.
 * Removals that the LruCache reports (eviction, purge, remove, or replacement by put) are
 * forwarded to the public listener set.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;
import android.util.LruCache;

import com.pelnoro.shared.objects.LruCacheEx;
import com.pelnoro.shared.objects.OnLruCacheListeners;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WebMemCache {
    private static final String TAG = WebMemCache.class.getName();
    public OnLruCacheListeners<WebMemCacheResource> OnLruCacheListeners = new OnLruCacheListeners<>();
    public int maxSize;
    public int objectMaxSize;
    private LruCache<String, WebMemCacheResource> items;

    public WebMemCache(int maxSize, int objectMaxSize) {
        this.maxSize = maxSize;
        this.objectMaxSize = objectMaxSize;
        // maxSize is a size budget, because sizeOf reports resource sizes; for example, 1 MiB
        // holds at most 64 entries at the 16 KiB per-entry minimum.
        items = new LruCache<String, WebMemCacheResource>(maxSize) {

            @Override
            protected int sizeOf(String key, WebMemCacheResource value) {
                // The long size is narrowed to int, and getSize never returns less than 16 KiB.
                return (int) value.getSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, WebMemCacheResource oldValue, WebMemCacheResource newValue) {
                // Called for evictions (evicted true), and for remove or put replacement (evicted
                // false, with newValue set on replacement).
                OnLruCacheListeners.onEntryEvicted(evicted, key, oldValue, newValue);
            }
        };
    }

    public Collection<WebMemCacheResource> getItems() {
        return items.snapshot().values();
    }

    public Map<String, WebMemCacheResource> snapshot() {
        return items.snapshot();
    }

    public WebCacheSourceStats getStats() {
        WebCacheSourceStats s = new WebCacheSourceStats();
        s.hitCount = items.hitCount();
        s.missCount = items.missCount();
        s.totalCount = s.hitCount + s.missCount;

        if (s.totalCount > 0) {
            // The percentage is truncated, so 2 hits and 1 miss give 66; when nothing has been
            // requested it keeps its default value.
            s.hitRate = (int) ((((float) s.hitCount) / s.totalCount) * 100);
        }
        return s;
    }

    public SysUtils.MemInfo getMemInfo() {
        SysUtils.MemInfo i = new SysUtils.MemInfo();
        // availMem receives LruCache.size, the summed sizeOf of the current entries.
        i.availMem = items.size();
        i.totalMem = maxSize;
        return i;
    }

    public WebCacheResource get(String key) {
        // LruCache.get counts a hit or miss and marks the entry most recently used; an entry
        // without a body is treated as absent but stays cached.
        WebCacheResource r = items.get(key);
        if (WebCacheResource.exists(r)) return r;
        return null;
    }

    public WebCacheResource peek(String key) {
        try {
            // Reading a snapshot copy leaves recency and hit statistics untouched.
            WebCacheResource<HttpResponse> r = items.snapshot().get(key);
            if (WebCacheResource.exists(r)) return r;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public WebMemCacheResource put(String key, Map<String, String> requestHeaders, HttpResponse response) {
        WebMemCacheResource r = WebMemCacheResource.createFrom(key, requestHeaders, response);
        // Putting an existing key replaces the old resource and reports it through entryRemoved,
        // and it may evict older entries to fit the budget.
        items.put(key, r);

        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Saving cache %d for %s (%s,%s)", response.getBodyLength(), response.url, WebCache.getCacheUrl(response.url), key));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    public void clear() {
        Log.d(TAG, "Clear all cached items");
        LruCacheEx.removeAll(items);
    }

    public void touch(WebMemCacheResource r) {
        if (r != null) {
            // Only the side effect of get is wanted here: the entry becomes most recently used.
            items.get(r.key);
        }
    }

    public void purge() {
        // A target of -1 is below any possible size, so every entry is evicted and reported with
        // evicted true.
        items.trimToSize(-1);
    }

    public void remove(String key) {
        Log.d(TAG, "Removing key " + key);
        items.remove(key);
    }

    public Set<String> getKeys() {
        return items.snapshot().keySet();
    }
}
