/*
 * Decides whether a cached HTTP response may still be served, using its stored headers and the
 * date it was received. It also offers helpers to stamp a max-age, to test whether headers carry
 * caching information or forbid storing, and to extract Vary request-header values used as cache
 * keys. The main isValid applies its rules in order: a Vary of * rejects, then Cache-Control, else
 * Expires, else a heuristic age from Last-Modified and Date, and finally a caller-chosen fallback.
 */
package com.pelnoro.shared.objects.web;

import android.util.Log;

import com.pelnoro.media_unit.utils.web.WebCacheResource;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class HttpCaches {

    /**
     * Upper bound for the heuristic lifetime in milliseconds; getHeuristicMaxAge converts the
     * capped value to seconds.
     */
    private static final long MAX_HEURISTIC_AGE = 3600000L; // One hour

    private static final String TAG = HttpCaches.class.getSimpleName();
    /**
     * Returns seconds, or 0 when either parsed date is null or Date is not later than
     * Last-Modified. Example: a 2 hour gap is 7,200,000 ms, a tenth is 720,000, giving 720; a 20
     * hour gap is capped to 3,600,000, giving 3600.
     */
    private static long getHeuristicMaxAge(Map<String, String> headers) {

        //   Freshness Lifetime = (Date Value - Last-Modified Value) * 0.1, capped at MAX_HEURISTIC_AGE (in seconds)

        Date lastModified = DateEx.parseHttpDate(headers.get("Last-Modified"));
        Date date = DateEx.parseHttpDate(headers.get("Date"));

        if (lastModified != null && date != null && date.getTime() > lastModified.getTime() ) {

            float heuristicCacheFactor = 0.1F;
            long maxAge = Math.min(MAX_HEURISTIC_AGE, (long)((date.getTime() - lastModified.getTime()) * heuristicCacheFactor));

            return Math.max(0, maxAge) / 1000L;
        }

        return 0;
    }

    /**
     * Always true, so the heuristic branch in isValid is taken whenever it is reached.
     */
    private static boolean isHeuristicCacheSupported() {
        return true;
    }

    /**
     * Checks the cache headers against the given date to state if the content is still valid.
     * Falls back to {@code virtual} when no caching rule applies.
     */
    public static boolean isValid(Map<String,String> headers, Date date, boolean virtual) {

        // Captured once so every comparison below uses the same instant.
        Date now = new Date();

        if ( !MapEx.isEmpty(headers)) {

            //--- check for vary header ----------------//

            //   "Vary: *" makes the response uncacheable

            if ( headers.containsKey("Vary") ) {

                List<String> varyKeys = getVaryCacheArgKeys(headers);
                if (ListsEx.contains(varyKeys, "*")) {

                    Log.d(TAG, String.format(Locale.ENGLISH, "Found vary header (%s)", headers.get("Vary")));
                    return false;
                }
            }
        }

        //--- check for cache control header ---------------//

        String cacheControlValue = headers.get("Cache-Control");
        if ( !StringUtils.isEmpty(cacheControlValue) ) {

            //--- parse the cache control fields and calculate and check against date ---------//

            boolean mustRevalidate = false;
            // With these defaults, a Cache-Control without max-age keeps the entry fresh only
            // until date itself.
            long maxAge = 0L;
            long staleWhileRevalidate = 0L;

            // Directives are read left to right, so no-cache or no-store anywhere returns false
            // even after a max-age; a repeated max-age overwrites the earlier one.
            for (String arg : cacheControlValue.split(",")) {

                arg = arg.trim();

                if ( arg.equals("no-cache") || arg.equals("no-store") || arg.equals("nocache") || arg.equals("nostore") ) {
                    return false;
                }

                if ( arg.equals("must-revalidate") || arg.equals("proxy-revalidate") ) {

                    mustRevalidate = true;
                    continue;
                }

                if (arg.contains("=") == false)
                    continue;

                // The limit of 2 keeps any further = in the value; a missing or non-numeric value
                // throws, the exception is swallowed, and the previous number (initially 0) stays.
                String[] parts = StringUtils.split(arg, "=", 2);
                switch(parts[0]) {

                    case "max-age": {
                        try {

                            maxAge = Long.parseLong(parts[1]);
                        } catch (Exception e) {
                        }
                        break;

                    }

                    case "stale-while-revalidate": {
                        try {

                            staleWhileRevalidate = Long.parseLong(parts[1]);
                        } catch (Exception e) {
                        }
                        break;
                    }

                    default: {
                    }
                }
            }

            // Expiry instant in ms. Example: max-age=60 and stale-while-revalidate=30 give date +
            // 90 s, or date + 60 s once must-revalidate or proxy-revalidate was seen.
            long offset = date.getTime() + (1000L * maxAge);

            if (mustRevalidate == false)
                offset += 1000L * staleWhileRevalidate;

            if ( now.getTime() <= offset ) {

                return true;

            } else {

                return false;
            }

        } else {

            // Expires is consulted only when Cache-Control is absent or empty, and it is judged
            // against now rather than date.
            String expiresText = headers.get("Expires");
            if ( !StringUtils.isEmpty(expiresText)) {

                // Any exception while parsing or comparing means an Expires that is present but
                // unusable, which counts as already expired.
                try {

                    Date expires = DateEx.parseHttpDate(expiresText);
                    if (now.getTime() > expires.getTime()) {
                        return false;
                    }

                } catch (Exception ex) {
                    return false;
                }

                return true;
            }
        }

        //--- support heuristic cache data ---------------------------------------------//

        if (isHeuristicCacheSupported()) {

            long heuristicMaxAge = getHeuristicMaxAge(headers);
            if (heuristicMaxAge > 0L) {

                if (now.getTime() > date.getTime()) {

                    long delta = (now.getTime() - date.getTime()) / 1000L;
                    // The age is truncated to whole seconds. Example: with a heuristic of 720, a
                    // response received 600 s ago is fresh; at 720 s it is not. A date in the
                    // future never gets here.
                    if ( delta < heuristicMaxAge ) {

                        Log.d(TAG, String.format(Locale.ENGLISH, "Found heuristic cache (max age = %d, current age = %d)", heuristicMaxAge, delta));
                        return true;
                    }

                    Log.d(TAG, String.format(Locale.ENGLISH, "Found heuristic cache (too old = %d)", delta));
                }
            }
        }

        // No rule decided, so the caller's default applies: false for a response's own headers,
        // true for the extra headers in the two-argument overload.
        return virtual;
    }

    public static boolean isValid(HttpResponse responseInfo) {

        if ( responseInfo == null )
            return false;

        // Without a receipt date freshness can't be measured, so the response counts as stale.
        if (responseInfo.date == null)
            return false;

        return isValid(responseInfo.headers, responseInfo.date, false);
    }

    public static boolean isValid(WebCacheResource resource, Map<String,String> headers) {

       if (resource == null)
           return false;

       if (resource.getResponse() == null)
           return false;

       return isValid(resource.getResponse(), headers);
    }

    public static boolean isValid(HttpResponse response, Map<String,String> headers) {

        if ( response == null )
            return false;

        if (response.date == null)
            return false;

        // Both header sets are measured from the response date; the extra headers default to true,
        // so they can only veto through their own Vary, Cache-Control, Expires or heuristic rule.
        return isValid(response.headers, response.date, false) && isValid(headers, response.date, true);
    }

    public static void addCacheControl(HttpResponse response, int time) {
        addCacheControl(response.headers, time);
    }

    /**
     * Overwrites any existing Cache-Control value, including no-cache or no-store, so isValid then
     * judges the headers on age alone.
     */
    public static void addCacheControl(Map<String, String> headers, int time) {

        // replace any legacy Pragma directive with an explicit max-age (in seconds)
        headers.remove("Pragma");
        headers.put("Cache-Control", String.format(Locale.ENGLISH, "max-age=%d", time));
    }

    public static boolean isCacheAvailable(HttpResponse response) {
        return isCacheAvailable(response.headers);
    }

    /**
     * True when a Cache-Control or Expires key is present, whatever its value, or when
     * Last-Modified precedes Date; null or empty headers and any exception give false.
     */
    public static boolean isCacheAvailable(Map<String, String> headers) {

        try {
            if (MapEx.isEmpty(headers) == false) {
                if (headers.containsKey("Cache-Control")) {
                    return true;
                }

                if (headers.containsKey("Expires")) {
                    return true;
                }


                if (getHeuristicMaxAge(headers) > 0) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * False only for a Cache-Control containing no-store in any case, or for non-empty headers
     * lacking all of Cache-Control, ETag and Last-Modified; null or empty headers and any
     * exception give true.
     */
    public static boolean isCacheAllowed(Map<String, String> headers) {

        try {
            if (MapEx.isEmpty(headers) == false) {
                if (headers.containsKey("Cache-Control")) {
                    String cacheControlValue = headers.get("Cache-Control");
                    if (StringUtils.containsIgnoreCase(cacheControlValue, "no-store")) {
                        return false;
                    }
                }

                if (    headers.containsKey("Cache-Control") == false
                    &&  headers.containsKey("ETag") == false
                    &&  headers.containsKey("Last-Modified") == false  ) {

                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Splits Vary on commas, trims each name and keeps all names but the listed common request
     * headers, in order; matching is case-sensitive. Example: Accept-Encoding, X-Device yields
     * [X-Device].
     */
    private static List<String> getVaryCacheArgKeys(Map<String,String> headers) {

        List<String> args = new ArrayList<>();

        if ( headers.containsKey("Vary")) {

            List<String> vary = ListsEx.transform(
                ListsEx.of(StringUtils.split(headers.get("Vary"), ",")), String::trim
            );

            for (String headerField : vary) {

                switch (headerField) {

                    // common request headers that are not used as cache arguments
                    case "Origin":
                    case "User-Agent":
                    case "Cookie":
                    case "Accept-Encoding":
                    case "Accept-Language":
                    case "Host": {
                        break;
                    }

                    default: {
                        args.add(headerField);
                    }
                }
            }
        }

        return args;
    }

    /**
     * Maps each kept Vary name, passed through StringEx.toCamelCase, to that header's value in a
     * sorted, case-insensitive map; names absent from headers are skipped, and a name repeated
     * after conversion keeps its last value.
     */
    public static Map<String,String> getVaryCacheArgs(Map<String,String> headers) {

        Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        List<String> argKeys = getVaryCacheArgKeys(headers);
        if (ListsEx.isEmpty(argKeys) == false) {

            for (String headerField : argKeys) {

                if (headers.containsKey(headerField)) {

                    String headerFieldKey;
                    String headerFieldValue;

                    headerFieldKey = StringEx.toCamelCase(headerField);
                    headerFieldValue = headers.get(headerField);

                    args.put(headerFieldKey, headerFieldValue);
                }
            }
        }

        return args;
    }
}
