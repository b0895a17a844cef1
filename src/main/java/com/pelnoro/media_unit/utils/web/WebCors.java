/*
 * Builds the response headers handed back for a proxied web request so that cross-origin access
 * works. It drops the server's own security and CORS headers and then adds permissive CORS
 * headers. The allowed origin comes from the request's Origin header, or failing that from the
 * scheme and host of the URL.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class WebCors {

    private static final String TAG = WebCors.class.getName();

    private static final String[] IGNORED_HEADERS = { "X-Same-Domain", "X-Frame-Options", "X-XSS-Protection", "X-Content-Type-Options", "Content-Security-Policy", "X-Content-Security-Policy", "Content-Security-Policy-Report-Only", "X-XSS-Protection", "Strict-Transport-Security", "Access-Control-Allow-Origin", "Access-Control-Allow-Headers", "Access-Control-Allow-Methods", "Access-Control-Allow-Credentials", "X-Content-Security-Policy", "Sec-Fetch-Mode", "Access-Control-Max-Age", "x-csrf-token", "Referrer-Policy" };

    /**
     * Returns the request's non-empty Origin header when there is one, and otherwise returns url
     * unchanged; any exception while reading the headers also falls back to url.
     */
    public static String getOrigin(HttpRequest request, String url) {
        try {
            if (request != null && request.headers != null && !StringUtils.isEmpty(request.headers.get("Origin"))) {
                url = request.headers.get("Origin");
            }
        } catch (Exception ex) {
        }

        return url;
    }

    public static String getOrigin(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        // When there is no "//", indexOf gives -1, so the search starts at index 1.
        int startIndex = url.indexOf("//") + 2;

        int endIndex = url.indexOf("/", startIndex);

        if (endIndex == -1) {
            return url;
        }

        return url.substring(0, endIndex);
    }

    private static boolean isIgnoredHeader(String header) {
        // Matching ignores case, so "content-security-policy" is filtered as well.
        return ListsEx.contains(IGNORED_HEADERS, i -> {
            return StringUtils.equalsIgnoreCase(i, header);
        });
    }

    public static TreeMap<String, String> getHeaders(HttpRequest request, HttpResponse response, String url) {

        // The case-insensitive order makes each later put replace any header whose name differs
        // only in case.
        var ret = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        if (MapEx.isEmpty(response.headers)) {
            return ret;
        }

        // When the server already allows every origin, all its headers pass through unchanged in a
        // case-insensitive copy and nothing is added.
        if (StringUtils.equals("*", response.headers.get("Access-Control-Allow-Origin"))) {
            return MapEx.toCaseInsensitiveHashMap(response.headers);
        }

        boolean populate = false;
        for (String key : response.headers.keySet()) {
            if (!isIgnoredHeader(key)) {
                ret.put(key, response.headers.get(key));
                populate = true;
            }
        }

        // When every header was filtered out, no CORS headers are added and the empty map is
        // returned.
        if (populate) {

            ret.put("Referrer-Policy", "origin");
            ret.put("X-XSS-Protection", "0");

            // The request's Origin header takes precedence over the origin derived from url.
            var origin = getOrigin(request, getOrigin(url));
            if (!StringUtils.isEmpty(origin)) ret.put("Access-Control-Allow-Origin", origin);

            ret.put("Access-Control-Expose-Headers", "*, Content-Length, Authorization, Content-Type, Accept, X-Requested-With, remember-me, Origin, X-Auth-Token, X-JSON, Client-Security-Token");
            ret.put("Access-Control-Allow-Headers", "*, Content-Length, Authorization, Content-Type, Accept, X-Requested-With, remember-me, Origin, X-Auth-Token, X-JSON, Client-Security-Token");
            ret.put("Access-Control-Allow-Methods", "GET, PUT, POST, PATCH, DELETE, HEAD, OPTIONS");
            ret.put("Access-Control-Allow-Credentials", "true");
            ret.put("Access-Control-Max-Age", "3600");
        }

        return ret;
    }



}
