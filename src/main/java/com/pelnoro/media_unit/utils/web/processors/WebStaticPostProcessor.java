/*
 * Gives responses for cache-busted mediahost urls a ten-year cache lifetime when they carry no
 * caching information of their own; the body is untouched.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Log;

import com.pelnoro.shared.objects.web.HttpCaches;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

/**
 * Adds long cache control to static urls
 */
public class WebStaticPostProcessor extends OnRequestListenerA {
    private static final String TAG = WebStaticPostProcessor.class.getName();
    /**
     * 86400 seconds per day times 365 times 10 gives 315,360,000 seconds, inside int range; the
     * log divides by 31,536,000 to print 10.
     */
    private static final int CACHE_CONTROL_FOR_EVER = 86400 * 365 * 10;

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        if (isUrlStatic(request.url)) {
            Log.d(TAG, "Found static url : " + request.url);
            if (!HttpCaches.isCacheAvailable(response)) {
                Log.d(TAG, "Found static url : " + request.url + ", adding " + (CACHE_CONTROL_FOR_EVER / (86400 * 365)) + " yr exp");
                HttpCaches.addCacheControl(response, CACHE_CONTROL_FOR_EVER);
            }
        }

        return null;
    }

    private static boolean isUrlStatic(String url) {
        return url.matches(".*\\.mediahost\\.example/.*[?&]cacheBust=.*");
    }
}
