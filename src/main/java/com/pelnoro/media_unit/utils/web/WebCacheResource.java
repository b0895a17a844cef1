/*
 * Abstract base for a cached entry in either tier. It holds the key, the request headers, the
 * response, a checksum and an optional context. Equality and hashing use the key alone, which lets
 * sets drop duplicates across tiers. Subclasses supply getSize and may override exists and touch,
 * and toJSON summarizes any entry.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebCacheResource<T extends HttpResponse> {
    protected WebCacheContext context;
    public String checksum;
    protected String key;
    protected Map<String, String> requestHeaders;
    protected T response;

    public abstract long getSize();

    public static class WebCacheContext {
        public int counter;
        public String object;

        /**
         * Example: object "img" with counter 3 gives "img:3".
         */
        public String getKey() {
            return String.format(Locale.ENGLISH, "%s:%d", this.object, Integer.valueOf(this.counter));
        }
    }

    public String getChecksum() {
        return this.checksum;
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof WebCacheResource) && equals((WebCacheResource<?>) that);
    }

    /**
     * Only keys are compared, so two resources with null keys are equal.
     */
    private boolean equals(WebCacheResource<?> that) {
        return StringUtils.equals(this.key, that.key);
    }

    @Override
    public int hashCode() {
        return ObjectEx.hashCode(this.key);
    }

    public static boolean exists(WebCacheResource<?> response) {
        return response != null && response.exists();
    }

    public synchronized HttpResponse getResponse() {
        return this.response;
    }

    /**
     * The "memory" flag is true only for WebMemCacheResource instances; context, response headers
     * and request headers are included only when present.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", this.key);
            obj.put("size", getSize());
            WebCacheContext context = this.context;
            if (context != null) {
                obj.put("context", context.getKey());
            }
            obj.put("memory", this instanceof WebMemCacheResource);
            HttpResponse response = getResponse();
            if (response != null) {
                obj.put("response", response.toHeaderJSON());
            }
            if (!MapEx.isEmpty(getRequestHeaders())) {
                obj.put("requestHeaders", JSONObjectEx.create(getRequestHeaders()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public Map<String, String> getRequestHeaders() {
        return this.requestHeaders;
    }

    /**
     * The base class always reports true; the static exists also returns false for null.
     */
    public boolean exists() {
        return true;
    }

    public void touch() {
    }
}
