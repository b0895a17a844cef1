/*
 * Preloads a web page for a given viewport by downloading its HTML and then requesting the
 * resources it references, and resolves URLs to where they finally land. create removes duplicate
 * jobs per URL and viewport through pendingCaches and starts new ones on the UI thread. go1 does
 * the network work, and onReady moves the job out of pending, recording it as known on success or
 * putting the URL into a one-minute back-off on failure. The back-off, pending and known maps are
 * static and concurrent, shared by every instance and thread.
 */
package com.pelnoro.media_unit.utils.web;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.objects.AdBlocker;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.SiteBlocker;
import com.pelnoro.media_unit.views.PLItemViewWeb;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnValueCallback;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.HttpUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class WebPreloader extends Job<WebPreloader> {
    /**
     * One minute in milliseconds, added to elapsedRealtime to form a back-off deadline.
     */
    private static final int BACKOFF_MIN_TIMEOUT = 1 * 60 * 1000;
    /**
     * Maps a URL, as requested or after redirect, to the elapsedRealtime deadline before which
     * create refuses it.
     */
    private static final Map<String, Long> backingOffs = new ConcurrentHashMap<>();

    /**
     * Successful jobs by cache key; nothing in this class removes entries.
     */
    private static final Map<String, WebPreloader> knownCaches = new ConcurrentHashMap<>();
    /**
     * Jobs started but not yet finished, by cache key; create returns the running job from here
     * instead of starting a second one.
     */
    private static final Map<String, WebPreloader> pendingCaches = new ConcurrentHashMap<>();
    private static final Executor cacheFetchExecutor = ExecutorsEx.newThreadPool(0, 8);
    private static final Executor cacheResolver = ExecutorsEx.newSingleThreadExecutor();

    private static final String TAG = WebPreloader.class.getName();
    public boolean ignoreSslErrors = false;
    public String url;
    public String realUrl;
    public String key;
    public String originalCharSet;
    public HttpResponse response;
    public int responseCode;
    public SizeEx viewportSize;

    private WebPreloader(String url, SizeEx viewportSize) {
        this.url = url;
        this.viewportSize = viewportSize;
        this.key = getCacheKey(url, viewportSize);
    }


    @Override
    protected Executor getExecutor() {
        return cacheFetchExecutor;
    }


    public static String getCacheKey(String url, SizeEx viewportSize) {
        return String.format(Locale.ENGLISH, "%s:%dx%d", StringEx.trimSuffix(url, "/"), viewportSize.w, viewportSize.h);
    }

    public static WebPreloader create(String url, int w, int h) {
        return create(url, SizeEx.valueOf(w, h));
    }

    public static WebPreloader create(String url, SizeEx viewportSize) {
        // A pending job for the same key is returned as is, even if the URL is now backing off;
        // null comes back only when a new job would be needed during back-off.
        String key = getCacheKey(url, viewportSize);
        WebPreloader p = pendingCaches.get(key);
        if (p == null) {
            if (isBackingOff(url)) {
                Log.d(TAG, "Backing off : " + key);
                return null;
            }
            Log.d(TAG, "Create : " + key);
            p = new WebPreloader(url, viewportSize);
            pendingCaches.put(p.key, p);
            // The map entry is added before go is scheduled, so a second create for the same key
            // sees the pending job.
            ThreadEx.runOnUIThread(p::go, 0);
        }
        return p;
    }

    public static boolean isPending(String url, SizeEx viewportSize) {
        String key = getCacheKey(url, viewportSize);
        return pendingCaches.containsKey(key);
    }

    public static WebPreloader getKnown(String url, SizeEx viewportSize) {
        String key = getCacheKey(url, viewportSize);
        return knownCaches.get(key);
    }


    // A url is backing off until the time stored for it has passed.
    public static boolean isBackingOff(String url) {
        try {
            Long i = backingOffs.get(url);
            // A missing entry yields 0, which never counts as backing off.
            long v = (i != null) ? i : 0;
            if (v > 0) {
                // elapsedRealtime is monotonic and keeps counting during sleep, so deadlines are
                // unaffected by wall-clock changes.
                if (v > SystemClock.elapsedRealtime()) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private String getBaseUrl() {
        // After a redirect, realUrl is the landing page, so relative resource links resolve
        // against it.
        if (!StringUtils.isEmpty(realUrl)) {
            return URI.getBaseUrl(realUrl);
        }
        return URI.getBaseUrl(url);
    }

    @Override
    protected void go1() {
        // Local and data URLs, and an absent network, leave nothing to download, and the job
        // finishes with no response.
        if (WebRequest.isUrlLocal(url) || WebRequest.isDataUrl(url)) {
            onReadyPending();
            return;
        }

        if (!NetworkListener.isConnected()) {
            onReadyPending();
            return;
        }

        Log.d(TAG, "Downloading html page");

        WebRequest r = new WebRequest();
        // The flag is set on both the wrapper and its inner request.
        r.ignoreSslErrors = ignoreSslErrors;
        r.request.ignoreSslErrors = ignoreSslErrors;
        r.viewportSize = viewportSize;
        r.request.url = url;
        r.request.timeouts = HttpType.SLOW_WEB;
        r.request.method = HttpMethodConstants.GET;
        r.request.originalCharSet = originalCharSet;
        response = r.get();
        // The first charset seen is kept and passed to every subresource request.
        if (response != null && StringUtils.isEmpty(originalCharSet) && !StringUtils.isEmpty(response.getCharSet())) {
            originalCharSet = response.getCharSet();
        }
        responseCode = HttpResponse.getStatusCode(response);
        if (response != null) {
            // response.url replaces realUrl, so after a redirect realUrl differs from url.
            realUrl = response.url;
            Log.d(TAG, "Downloaded html page, status code " + responseCode + " at " + response.url);
        }

        if (responseCode == 200 && HttpResponse.hasBody(response)) {
            // Resource URLs found in the page, filtered through the ad and site blockers.
            List<String> urls = WebUtils.getUrls(response, getBaseUrl(), AdBlocker.getInstance(), SiteBlocker.getInstance());
            if (!ListsEx.isEmpty(urls)) {
                for (String u : urls) {
                    WebRequest c = new WebRequest();
                    c.ignoreSslErrors = ignoreSslErrors;
                    c.request.ignoreSslErrors = ignoreSslErrors;
                    c.request.url = u;
                    c.request.timeouts = HttpType.SLOW_WEB;
                    c.request.method = HttpMethodConstants.GET;
                    c.request.originalCharSet = originalCharSet;
                    // Each subresource request is queued on the shared pool and not awaited, and
                    // this job keeps none of their responses.
                    cacheFetchExecutor.execute(c::get);
                }
            }
            Log.d(TAG, String.format(Locale.ENGLISH, "Downloading %d files", ListsEx.size(urls)));
        }

        Log.d(TAG, String.format(Locale.ENGLISH, "Preloaded %s", url));

        // This is reached for any status, including errors; onReady decides whether the job
        // succeeded.
        onReadyPending();
    }

    public boolean isSuccess() {
        // Any response counts except an SSL handshake failure, so a 404 still succeeds and avoids
        // back-off.
        return (response != null && responseCode != HttpResponse.HTTP_ERROR_SSL_HANDSHAKE);
    }

    private static boolean isSupported(String url) {
        // Local and data URLs fall to the else branch and are unsupported.
        if (!WebRequest.isUrlLocal(url) && !WebRequest.isDataUrl(url)) {
        } else {
            return false;
        }

        if (StringUtils.equalsIgnoreCase(HttpUtils.getScheme(url), "about")) {
            return false;
        }
        if (PLItemViewWeb.isIntegration(url)) {
            return false;
        }

        List<String> supportedSchemes = ListsEx.of("http", "https");
        if (!ListsEx.contains(supportedSchemes, HttpUtils.getScheme(url))) {
            return false;
        }

        URI.getHost(url);

        // URLs that bypass the web view cache are neither preloaded into known nor resolved.
        if (PLWebView.isBypassingCache(url)) {
            return false;
        }

        return true;
    }

    @Override
    public void onReady() {
        // Unsupported URLs leave pending and finish without being recorded as known or backed off,
        // whatever the outcome.
        if (!isSupported(url)) {
            pendingCaches.remove(key);
            super.onReady();
            return;
        }

        pendingCaches.remove(key);
        if (isSuccess()) {
            knownCaches.put(key, this);
        }
        if (!isSuccess()) {

            // No back-off is recorded until PLScreenView.elapsedRealtime exceeds 30000 ms.
            if (PLScreenView.elapsedRealtime() > 30000L) {
                long backoff = SystemClock.elapsedRealtime() + BACKOFF_MIN_TIMEOUT;
                Log.d(getClass().getSimpleName(), "Could not download " + url + ", response code = " + responseCode);
                try {
                    // The redirect target and the requested URL get the same deadline, because
                    // create checks whichever URL it is given.
                    if (!StringUtils.isEmpty(realUrl)) {
                        backingOffs.put(realUrl, backoff);
                    }
                    if (!StringUtils.isEmpty(url)) {
                        backingOffs.put(url, backoff);
                    }
                } catch (Exception ex) {
                }
            }
        }

        super.onReady();
    }


    public static void resolve(String url, SizeEx viewportSize, boolean ignoreSslErrors, OnValueCallback<String> callback) {
        // The work runs on cacheResolver, and each return path posts the callback to the UI
        // thread.
        cacheResolver.execute(() -> {

            // Unsupported URLs come back unchanged.
            if (!isSupported(url)) {
                ThreadEx.runOnUIThread(() -> callback.onValue(url));
                return;
            }

            WebRequest r = new WebRequest();
            r.ignoreSslErrors = ignoreSslErrors;
            r.request.ignoreSslErrors = ignoreSslErrors;
            r.viewportSize = viewportSize;
            r.request.url = url;
            r.request.timeouts = HttpType.FAST_WEB;
            r.request.method = HttpMethodConstants.GET;
            // Unlike go1, this request uses FAST_WEB timeouts and the CACHE_FIRST strategy.
            r.cacheStrategy = WebCacheStrategyConstants.CACHE_FIRST;

            HttpResponse response = r.get();
            // With no response, the original URL is returned.
            String finalUrl = (response != null) ? response.url : url;

            if (StringUtils.isEmpty(HttpUtils.getAnchor(finalUrl))) {
                if (!StringUtils.isEmpty(HttpUtils.getAnchor(url))) {
                    finalUrl = finalUrl + StringUtils.prependIfMissing(HttpUtils.getAnchor(url), "#");
                }
            }

            // Copied into an effectively final local so the lambda can capture it.
            String resolvedUrl = finalUrl;
            ThreadEx.runOnUIThread(() -> callback.onValue(resolvedUrl));
        });
    }
}
