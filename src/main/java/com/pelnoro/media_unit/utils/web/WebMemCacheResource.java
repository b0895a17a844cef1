/*
 * Wraps an HTTP response for the memory cache, with a size computed once and floored at 16 KiB so
 * small responses still count against the LruCache budget.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Map;

public class WebMemCacheResource extends WebCacheResource<HttpResponse> {
    private static final long MIN_CACHE_SIZE = 16 * 1024L;
    private long size = -1;

    private WebMemCacheResource() {}

    public static WebMemCacheResource createFrom(String key, Map<String, String> requestHeaders, HttpResponse response) {
        WebMemCacheResource c = new WebMemCacheResource();
        c.key = key;
        c.requestHeaders = requestHeaders;
        c.response = HttpResponse.createFrom(response);
        c.checksum = HttpResponse.getChecksum(response);
        return c;
    }

    @Override
    public long getSize() {
        // -1 marks the size as not yet computed; for example, a 3000-byte response reports 16384.
        if (size == -1) {
            size = HttpResponse.getSize(response);
        }
        return Math.max(MIN_CACHE_SIZE, size);
    }

    @Override
    public boolean exists() {
        HttpResponse r = getResponse();
        // A response without a body does not count as cached.
        return r != null && r.hasBody();
    }
}
