/*
 * Represents one cached HTTP response stored as two files per key: a JSON header file, which also
 * carries the request headers, and a body data file, both located through WebDiskCache.getFile.
 * Instances come either from a memory cache resource or a response, or from a database row through
 * the checksum constructor. In the first case the response is wrapped around the body file and
 * saveHeader writes the header file. The response, the request headers and the size are resolved
 * lazily from the files when they are not supplied. getSize supplies the size that
 * WebDiskCacheDatabase.put records.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.web.HttpDiskResponse;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDiskCacheResource extends WebCacheResource<HttpDiskResponse> {

    //-----------------------------------------------//
    // Constants: Private
    //-----------------------------------------------//
    private static final String TAG = WebDiskCacheResource.class.getCanonicalName();

    /**
     * Floor for the accounted size of any entry, matching the 65536 used by
     * WebDiskCacheDatabase.getSize.
     */
    private static final long MIN_CACHE_SIZE = 65536L;

    //-----------------------------------------------//
    // Constructors
    //-----------------------------------------------//

    public WebDiskCacheResource(String key, Map<String, String> requestHeaders, HttpDiskResponse response, long size) {
        this.key = key;
        this.size = size;
        this.response = response;
        this.requestHeaders = requestHeaders;
    }

    /**
     * Leaves size at -1, so getSize measures the files on first use; the constructor above instead
     * takes the size as given.
     */
    public WebDiskCacheResource(String key, Map<String, String> requestHeaders, HttpDiskResponse response, String checksum) {
        this.key = key;
        this.response = response;
        this.checksum = checksum;
        this.requestHeaders = requestHeaders;
    }

    //-----------------------------------------------//
    // Methods: Static Utils
    //-----------------------------------------------//
    public static void touch(WebDiskCacheResource resource) {
        if (resource != null)
            resource.touch();
    }

    public void unlink() {
        Log.d(TAG, "Unlinking " + key);
    }

    //-----------------------------------------------//
    // Methods: Head Management
    //-----------------------------------------------//
    public static File getHeaderFile(String key) {
        return WebDiskCache.getFile(key, "json");
    }

    public File getHeaderFile() {
        return getHeaderFile(key);
    }

    public static File getBodyFile(String key) {
        return WebDiskCache.getFile(key, "dat");
    }

    public File getBodyFile() {
        return getBodyFile(key);
    }

    //-----------------------------------------------//
    // Methods: Public
    //-----------------------------------------------//
    private long size = -1L;
    /**
     * Unlike createFrom(String, WebMemCacheResource), this constructor does not call saveHeader,
     * so no header file is written here.
     */
    public WebDiskCacheResource(WebMemCacheResource memResource) {
        this(memResource.key, memResource.getRequestHeaders(), HttpDiskResponse.createFrom(getBodyFile(memResource.key), memResource.getResponse()), memResource.getChecksum());
    }

    @Override
    public boolean exists() {
        // Requires both the header file and the body file to be non-empty, whereas the static
        // exists(String) checks only the file returned by WebDiskCache.getFile(key).
        return FileEx.length(getHeaderFile()) > 0L && FileEx.length(getBodyFile()) > 0L;
    }

    public static boolean exists(String key) {
        return FileEx.length(WebDiskCache.getFile(key)) > 0L;
    }

    @Override
    public long getSize() {
        // Both files are rounded up to 4096-byte blocks
        if (size == -1L) size = NumberUtils.pad(FileEx.length(getHeaderFile()), 4096L) + NumberUtils.pad(FileEx.length(getBodyFile()), 4096L);
        // The measured size is cached and never refreshed. For example, a 300-byte header and a
        // 10000-byte body pad to 4096 + 12288 = 16384, which the floor raises to 65536. A 300-byte
        // header and a 100000-byte body give 4096 + 102400 = 106496, which is returned unchanged.
        return Math.max(MIN_CACHE_SIZE, size);
    }

    public void saveHeader() {
        Log.d(TAG, "SaveHeader");
        if (response != null) {
            // The stored JSON is the response header JSON plus a requestHeaders object, which
            // getRequestHeaders reads back. If adding that object fails, the header JSON is still
            // written without it.
            JSONObject json = response.toHeaderJSON();
            try {
                json.put("requestHeaders", JSONObjectEx.create(requestHeaders));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = json.toString();
            // Writes only when the content differs from the file, so saving an unchanged header
            // does not rewrite it. A null response deletes the header file instead.
            if (!StringUtils.equals(FileEx.readString(getHeaderFile()), jsonStr)) FileEx.writeString(getHeaderFile(), jsonStr);
        } else
            FileEx.deleteFile(getHeaderFile());
    }

    @Override
    public void touch() {

    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // When no headers were supplied, they are parsed from the header file on every call and
        // not stored. A file without requestHeaders, or a map that cannot be read, gives null.
        if (requestHeaders == null) {
            JSONObjectEx json = JSONObjectEx.parse(getHeaderFile());
            if (json.has("requestHeaders"))
                try {
                    return json.getStringMap("requestHeaders");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return requestHeaders;
    }

    //-----------------------------------------------//
    // Properties
    //-----------------------------------------------//
    @Override
    public synchronized HttpResponse getResponse() {
        // Loaded lazily under the instance lock, so concurrent callers create only one
        // HttpDiskResponse. If the key's file is missing, the result stays null and the next call
        // tries again.
        if (response == null) {
            if (WebDiskCacheResource.exists(key))
                response = HttpDiskResponse.createFrom(getHeaderFile(), getBodyFile());
            else
                Log.d(TAG, "Cache not found for key " + key);
        }
        return response;
    }

    //-----------------------------------------------//
    // Creation Logic
    //-----------------------------------------------//

    public static WebDiskCacheResource createFrom(String key, WebMemCacheResource cacheResource) {
        // Wraps the memory response around this key's body file, then writes the header file so
        // that a later get can rebuild the resource.
        WebDiskCacheResource result = new WebDiskCacheResource(key, cacheResource.getRequestHeaders(), HttpDiskResponse.createFrom(getBodyFile(key), cacheResource.getResponse()), cacheResource.getChecksum());
        result.saveHeader();
        return result;
    }

    public static WebDiskCacheResource createFrom(String key, Map<String, String> requestHeaders, HttpDiskResponse response, String checksum) {
        return new WebDiskCacheResource(key, requestHeaders, response, checksum);
    }

    public static WebDiskCacheResource createFrom(String key, Map<String, String> requestHeaders, HttpResponse response, String checksum) {
        if ("4fd52951ee2f6b9b27afa1c19eb06c52".equals(key))
            Log.d("d", "4fd52951ee2f6b9b27afa1c19eb06c52 created on disk");
        WebDiskCacheResource result = new WebDiskCacheResource(key, requestHeaders, HttpDiskResponse.createFrom(getBodyFile(key), response), checksum);
        result.saveHeader();
        return result;
    }

    /**
     * Returns the given instance unchanged; key is not used.
     */
    public static WebDiskCacheResource createFrom(String key, WebDiskCacheResource cacheResource) {
        return cacheResource;
    }
}
