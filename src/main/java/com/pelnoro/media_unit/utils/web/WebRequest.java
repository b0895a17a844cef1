/*
 * Resolves a web request to an HttpResponse by trying, in order, data URLs, local files, the
 * shared WebCache, and finally the network with conditional headers built from the cached copy.
 * get() is the synchronous entry point; it chooses a cache strategy, may answer straight from the
 * cache, and otherwise delegates to getNetwork(), which builds a second WebRequest aimed at the
 * external URL and attaches the post-processor chain. Responses that are 2xx, have a body and
 * whose headers allow caching are stored back through the cache. go1() is the asynchronous path:
 * it starts the wrapped HttpRequest and relays its completion.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.utils.web.processors.WebDataPostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebInlinePostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebJsPostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebSilencePostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebStaticPostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebViewportPostProcessor;
import com.pelnoro.media_unit.utils.web.processors.WebWorkaroundPostProcessor;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpCaches;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.NetRequest;
import com.pelnoro.shared.objects.web.WebStatistics;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class WebRequest extends NetRequest<HttpRequest> {
    private static final String TAG = WebRequest.class.getName();

    //query parameters carrying the configured view size; stripped from the URL before external requests
    private static final String QUERY_VIEW_MAX_WIDTH = "PelnoRoViewMaxWidth";
    private static final String QUERY_VIEW_MAX_HEIGHT = "PelnoRoViewMaxHeight";

    /**
     * The request being resolved; get() reads its URL, method and payload, fills originalUrl when
     * empty, and rewrites its headers map in place.
     */
    public HttpRequest request;

    /**
     * When non-null, getNetwork() adds the data and viewport post-processors; baseViewportSize
     * likewise gates the JS post-processor.
     */
    public SizeEx viewportSize;
    public SizeEx baseViewportSize;
    public boolean ignoreSslErrors = false;

    /**
     * Defaults to CACHE_FIRST, so get() only derives a strategy from the URL when a caller sets
     * this to null; get() also forces CACHE_ONLY when the internet feature resource is false.
     */
    public WebCacheStrategyConstants cacheStrategy = WebCacheStrategyConstants.CACHE_FIRST;

    public WebRequest() {
        request = new HttpRequest();
    }

    /**
     * A URL that matches one of these prefixes is read by get() straight from disk and never
     * touches the cache or network; WebUtils also uses this to drop such URLs from fetch lists.
     */
    public static boolean isUrlLocal(String url) {
        if (url.startsWith("file:")) {
            return true;
        }

        if (url.startsWith("blob:")) {
            return true;
        }

        if (url.startsWith("/mnt/internal_sd/pelnoro/files/")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for URLs that carry a cacheBust query, the font delivery scripts, or the vendor
     * widget endpoints; getCacheStrategy() maps these to CACHE_FIRST before any other rule is
     * checked.
     */
    public static boolean isPelnoroCacheHeaderAvailable(String url) {

        String BaseFilename = URI.getBaseFilename(url);
        if (URI.hasQuery(url, "cacheBust")) {
            return true;
        }

        if (StringUtils.equalsIgnoreCase(BaseFilename, "deliverFont.php")) {
            return true;
        }

        if (StringUtils.equalsIgnoreCase(BaseFilename, "deliverFontCss.php")) {
            return true;
        }

        if (StringUtils.startsWithIgnoreCase(url, "https://content.vendor.example/widgets/api/1.0/?")) {
            return true;
        }

        if (StringUtils.startsWithIgnoreCase(url, "https://content.vendor.example//widgets/?widgetID=")) {
            return true;
        }

        return false;
    }

    /**
     * Only hosts ending in the vendor domain can get NETWORK_FIRST; every other host, and any
     * exception while parsing, falls through to CACHE_FIRST.
     */
    private static WebCacheStrategyConstants getCacheStrategy(String url) {
        try {
            String host = URI.getHost(url);
            if (StringUtils.endsWith(host, "vendor.example")) {
                if (WebRequest.isPelnoroCacheHeaderAvailable(url)) {
                    return WebCacheStrategyConstants.CACHE_FIRST;
                }

                if (URI.hasQuery(url, "time")) {
                    return WebCacheStrategyConstants.NETWORK_FIRST;
                }

                if (StringUtils.equalsIgnoreCase(URI.getBaseFilename(url), "fetchICalendarEvents.JSON.php")) {
                    if (URI.hasQuery(url, "url") && StringUtils.containsIgnoreCase(URI.getParam(url, "url"), "fetchDefaultICalCalendar.JSON.php")) {
                        return WebCacheStrategyConstants.NETWORK_FIRST;
                    } else {
                        // Locates the last parameter: for
                        // ".../fetchICalendarEvents.JSON.php?a=b&12345" the substring after the
                        // last '&' is "12345", which is numeric, so the result is NETWORK_FIRST.
                        int param = url.lastIndexOf("&");
                        if (param == -1) {
                            param = url.lastIndexOf("?");
                        }
                        //a purely numeric last parameter marks a cache-busted request
                        if ((param != -1) && (StringUtils.isNumeric(url.substring(param + 1)))) {
                            return WebCacheStrategyConstants.NETWORK_FIRST;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return WebCacheStrategyConstants.CACHE_FIRST;
    }

    private static boolean isConnected() {
        return NetworkListener.isConnected();
    }

    /**
     * Returns null when the URL has no params, neither size is set, both are 0, or parsing throws.
     * A missing dimension becomes 0, so "?PelnoRoViewMaxWidth=1920" gives 1920 x 0.
     */
    public static SizeEx getViewSize(String url) {
        try {
            Map<String, String> params = URI.getParams(url);
            if (!MapEx.isEmpty(params)) {
                int width = params.containsKey(QUERY_VIEW_MAX_WIDTH) ? IntegerEx.valueOf(params.get(QUERY_VIEW_MAX_WIDTH)) : 0;
                int height = params.containsKey(QUERY_VIEW_MAX_HEIGHT) ? IntegerEx.valueOf(params.get(QUERY_VIEW_MAX_HEIGHT)) : 0;

                if (width != 0 || height != 0) {
                    return new SizeEx(width, height);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return null;
    }

    public static String getExternalUrl(String url) {
        //remove view size for external url
        if (getViewSize(url) != null) {
            url = URI.withoutQuery(url, QUERY_VIEW_MAX_WIDTH);
            url = URI.withoutQuery(url, QUERY_VIEW_MAX_HEIGHT);
        }

        if (!StringUtils.isEmpty(url) && !StringUtils.contains(url, ":")) {
            url = "https://" + url;
        }

        return url;
    }

    public static boolean isDataUrl(String url) {
        return StringUtils.startsWithIgnoreCase(url, "data:");
    }

    /**
     * Returns null when any step throws, so a null result can mean either failure or an empty
     * cache in CACHE_ONLY mode.
     */
    public HttpResponse get() {
        try {
            if (StringUtils.isEmpty(request.originalUrl)) {
                request.originalUrl = request.url;
            }

            Log.d(TAG, "Performing web request for " + request.originalUrl);

            if (!ResourcesEx.getBoolean(R.bool.FeatureInternet)) {
                cacheStrategy = WebCacheStrategyConstants.CACHE_ONLY;
            }

            // Data URLs are decoded in place, which means the strategy and cache lookups below
            // never run for them.
            if (isDataUrl(request.url)) {
                return HttpResponse.createFromDataUrl(request.url);
            }

            // COMMENT:: Local files are served directly from disk
            if (isUrlLocal(request.url)) {
                return HttpResponse.createFromFile(request.url);
            }

            WebCache cache = WebCache.getInstance();

            WebCacheResource<?> data = null;

            if (cache != null) {
                // peek() only reads the entry; it is put back later only when it is cacheable.
                data = cache.peek(this);
            }

            if (cacheStrategy == null) {
                // Only reached when cacheStrategy is null: when online the strategy comes from the
                // URL, and when offline it is always CACHE_ONLY.
                cacheStrategy = isConnected() ? WebRequest.getCacheStrategy(request.url) : WebCacheStrategyConstants.CACHE_ONLY;
            }

            // COMMENT:: Used if the internet feature is off or if we are not connected to network
            if (cache != null && cacheStrategy == WebCacheStrategyConstants.CACHE_ONLY) {
                // In CACHE_ONLY mode whatever entry exists is returned without a validity check; a
                // cacheable one is first stored again, and the resource returned by put() replaces
                // data.
                if (isCacheable(data)) {
                    data = cache.put(this, data.getResponse(), data);
                } else {
                    try {
                        Log.d(TAG, "Found not cacheable resource for " + data.key + " - " + request.url);
                    } catch (Exception e) {

                    }

                    if (isCacheable(data)) {
                        data = cache.put(this, data.getResponse(), data);
                    }
                }

                return data != null ? data.getResponse() : null;
            }

            // COMMENT:: Used with CACHE_FIRST when the cached data is still valid
            if (cache != null && data != null && HttpCaches.isValid(data, request.headers)) {
                if (cacheStrategy == WebCacheStrategyConstants.CACHE_FIRST) {

                    Log.d(TAG, String.format(Locale.ENGLISH, "Loading from %s:DIRECT_CACHE url = %s", cacheStrategy.name(), request.url));

                    if (isCacheable(data)) {
                        data = cache.put(this, data.getResponse(), data);
                    }

                    return data.getResponse();
                }
            }

            if (request.method == HttpMethodConstants.GET && StringUtils.equals(request.url, "https://syncdevel1.vendor.example/webtests/browser/cachedata.php?rev=2&cache=-1,immutable")) {
                Log.d("TAG", "HELO");
                if (cache != null) {
                    data = cache.peek(this);
                    if (data != null && HttpCaches.isValid(data, request.headers)) {
                        WebCacheStrategyConstants strategy = WebCacheStrategyConstants.CACHE_FIRST;
                    }
                }
            }

            // The cached ETag becomes If-None-Match so the server can answer 304. The header is
            // removed when no ETag is cached, so a validator left from an earlier call on this
            // same request is not sent again.
            if (data != null && !StringUtils.isEmpty(data.getResponse().headers.get("ETag"))) {
                if (request.headers == null) {
                    request.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                }
                request.headers.put("If-None-Match", data.getResponse().headers.get("ETag"));
                Log.d(TAG, "Found request header If-None-Match = " + data.getResponse().headers.get("ETag"));
            } else if (request.headers != null) {
                request.headers.remove("If-None-Match");
            }

            // Same scheme for Last-Modified, which is sent back as If-Modified-Since.
            if (data != null && !StringUtils.isEmpty(data.getResponse().headers.get("Last-Modified"))) {
                if (request.headers == null) {
                    request.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                }
                request.headers.put("If-Modified-Since", data.getResponse().headers.get("Last-Modified"));
                Log.d(TAG, "Found request header If-Modified-Since = " + data.getResponse().headers.get("Last-Modified"));
            } else if (request.headers != null) {
                request.headers.remove("If-Modified-Since");
            }

            String acceptedEncodings = null;
            // A caller-supplied Accept-Encoding is replaced with "gzip, deflate"; the original
            // value is kept only for the log line.
            if (request.headers != null && request.headers.containsKey("Accept-Encoding")) {
                acceptedEncodings = request.headers.get("Accept-Encoding");
                request.headers.remove(("Accept-Encoding"));
                request.headers.put("Accept-Encoding", "gzip, deflate"); //overridden
                Log.d(TAG, "Accepted Encodings : " + acceptedEncodings);
            }

            Log.d(TAG, String.format(Locale.ENGLISH, "Loading from %s:NETWORK url = %s", cacheStrategy.name(), request.url));
            // The network fetch runs through a separate WebRequest, so this object's request keeps
            // its original URL with the view-size parameters still in it.
            HttpResponse network = getNetwork(request.url, request.headers, request.origin, viewportSize, baseViewportSize, request.originalCharSet, request.method, request.payload, ignoreSslErrors);

            // A 304 carries no body, so the cached response is returned instead; isCacheable()
            // would reject a 304 anyway because it is outside 200 to 299.
            if (network != null && network.statusCode == 304) {
                //send saved from cache
                network = data.getResponse();
                Log.d(TAG, "Response 304 returned, returning cached response for " + network.getRequestUrl() + " of " + network.statusCode + " instead, key " + data.key);
            }

            // An empty network result falls back to an existing cached copy rather than replacing
            // it.
            if (HttpResponse.isEmpty(network)) {
                if (WebCacheResource.exists(data)) {
                    Log.d(TAG, "Returning cached response since we received nothing");
                    network = data.getResponse();
                }
            }

            // The stored resource's response is returned, so callers receive what the cache holds
            // rather than the raw network object.
            if (cache != null && isCacheable(network)) {
                network = cache.put(this, network).getResponse();
            }

            return network;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isCacheable(WebCacheResource<?> data) {
        return data != null && isCacheable(data.getResponse());
    }

    /**
     * Requires a body, a status from 200 to 299, and headers that HttpCaches allows to be cached;
     * a 204 without a body or a 404 is never stored.
     */
    private boolean isCacheable(HttpResponse data) {
        return data != null && data.hasBody() && (data.statusCode >= 200 && data.statusCode < 300) && HttpCaches.isCacheAllowed(data.headers);
    }

    /**
     * The helper request uses the FAST_WEB timeouts and keeps originalUrl separate from the
     * external url, so the post-processors can see both.
     */
    private static HttpResponse getNetwork(String originalUrl, Map<String, String> headers, String origin, SizeEx viewportSize, SizeEx defaultViewportSize, String originalCharset, HttpMethodConstants method, String body, boolean ignoreSslErrors) {
        WebRequest webRequest = new WebRequest();

        webRequest.ignoreSslErrors = ignoreSslErrors;
        webRequest.request.ignoreSslErrors = ignoreSslErrors;
        webRequest.request.originalUrl = originalUrl;
        webRequest.request.payload = body;
        webRequest.request.url = WebRequest.getExternalUrl(originalUrl);
        webRequest.request.headers = headers;
        webRequest.request.timeouts = HttpType.FAST_WEB;
        webRequest.request.originalCharSet = originalCharset;
        webRequest.request.method = method;
        webRequest.request.ignoreSslErrors = ignoreSslErrors;

        // Processors are added in a fixed order, with the workaround processor always last; the
        // JS, data and viewport processors are added only when their sizes are non-null.
        webRequest.request.OnRequestListeners.add(new WebStaticPostProcessor());
        webRequest.request.OnRequestListeners.add(new WebInlinePostProcessor());
        webRequest.request.OnRequestListeners.add(new WebSilencePostProcessor());

        if (defaultViewportSize != null) {
            webRequest.request.OnRequestListeners.add(new WebJsPostProcessor(defaultViewportSize));
        }

        if (viewportSize != null) {
            webRequest.request.OnRequestListeners.add(new WebDataPostProcessor(viewportSize, origin));
            webRequest.request.OnRequestListeners.add(new WebViewportPostProcessor(viewportSize));
        }

        webRequest.request.OnRequestListeners.add(new WebWorkaroundPostProcessor());

        // eval() is called directly, so this method blocks until the response is ready; the
        // request and its result are then recorded in WebStatistics.
        HttpResponse result = webRequest.request.eval();

        WebStatistics.add(webRequest.request, result);
        return result;
    }

    @Override
    protected void go1() {
        request.OnBusyListeners.addOnce(new OnReadyListener<HttpRequest>() {
            @Override
            public void onReady(HttpRequest value) {
                WebRequest.this.onReadyPending();
            }
        });

        request.go();
    }
}
