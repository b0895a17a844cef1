/*
 * An abstract FrameLayout that wraps an engine-specific web control (vwWebControl) with error
 * pages, offline and cache fallbacks, per-request cache handling and an optional crop-and-scale
 * layout. Subclasses supply the engine calls (loading, JavaScript, reload). A page load passes
 * through loadUrl, which resets the per-page flags, then loadControlUrl, which resolves redirects.
 * loadControlUrl1 runs an optional login, loadControlUrl2 applies crop geometry and
 * loadControlUrl3 does the engine load. Intercepted requests go through getResponse, which picks a
 * cache strategy from the HTTP method, connectivity and the cacheStrategy field. Static helpers
 * classify URLs and items for widget, autoplay, preload and cache-bypass rules.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnWebConsoleListeners;
import com.pelnoro.media_unit.layouts.RoundedCornerLayout;
import com.pelnoro.media_unit.objects.AdBlocker;
import com.pelnoro.media_unit.objects.HtmlCropData;
import com.pelnoro.media_unit.objects.HtmlCropPage;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemHtmlCrop;
import com.pelnoro.media_unit.objects.PLItemOfflineContent;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.SiteBlocker;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.media_unit.utils.web.WebCacheResource;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.media_unit.utils.web.WebLogin;
import com.pelnoro.media_unit.utils.web.WebPreloader;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.network_manager.objects.NetDisablerService;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.RectEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.ViewEx;
import com.pelnoro.shared.objects.WebViewEx;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.HttpUtils;
import com.pelnoro.shared.objects.web.WebReasons;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xwalk.core.XWalkWebResourceRequest;

public abstract class PLWebView extends FrameLayout {

    /**
     * Error strings used as page descriptions: ERR_UNKNOWN is the default when no description is
     * given, and ERR_TIMEOUT_RESPONSE is passed by the no-argument onLoadTimeout.
     */
    protected static final String ERR_UNKNOWN = "net::ERR_UNKNOWN";
    protected static final String ERR_INSECURE_RESPONSE = "net::ERR_INSECURE_RESPONSE";
    protected static final String ERR_NOT_CONNECTED_RESPONSE = "net::ERR_NOT_CONNECTED";
    protected static final String ERR_TIMEOUT_RESPONSE = "net::ERR_TIMEOUT";
    public static OnWebConsoleListeners OnWebConsoleListeners = new OnWebConsoleListeners();
    protected static final int TIMEOUT_LOAD = 40000;
    /**
     * Holds the map built by the most recent getWebViewInfo call, so it stays null until that
     * method has run once.
     */
    private static Map<String, Object> webInfo;
    /**
     * Milliseconds compared against the wall-clock distance from the last network event, so 15000
     * means a 15 second window.
     */
    private static final long NETWORK_EVENT_TIMEOUT = 15000;
    private static final String TAG = PLWebView.class.getSimpleName();

    public PLWebView(Context context) {
        super(context);
    }

    protected abstract void onDestroy();

    public abstract void setCachedMode(boolean isCached);

    public abstract void prepare();

    protected abstract void reacquire();

    protected abstract void addJavascriptInterface(Object object, String name);

    protected abstract void removeJavascriptInterface(String name);

    public abstract void evaluateJavascript(String javascript, ValueCallback<String> callback);

    public abstract void loadData(String data);

    protected abstract void loadControlUrl(HttpResponse response);

    protected abstract void loadControlUrl3(String url);

    protected abstract void loadControlUrl3(HttpResponse response);

    protected abstract void reload();

    protected abstract Object getControl();

    /**
     * Passed to WebPreloader.resolve in loadControlUrl; returning true here lets redirect
     * resolution go ahead despite SSL errors, and subclasses may override it.
     */
    public boolean isWebSslErrorIgnored() {
        return true;
    }

    /**
     * Hook that returns the URL unchanged in this base class.
     */
    protected String getRequestUrl(String url) {
        return url;
    }

    /**
     * Pairs a script with its optional result callback so that it can be held in javascriptQueue
     * and run later.
     */
    static class JavascriptCommand {

        String script;
        ValueCallback<String> callback;

        public JavascriptCommand(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    /**
     * Turns a numeric error code into a reason phrase; if the lookup throws, desc stays null, and
     * the string overload then shows ERR_UNKNOWN.
     */
    public void loadErrorPage(int errorCode, String url) {
        if (isErrorSuppressed) {
            return;
        }

        String desc = null;
        try {
            desc = WebReasons.getReasonPhrase(errorCode, null);
        } catch (Exception ignored) {
            // -- ignore
        }

        loadErrorPage(desc, url);
    }

    /**
     * Sets isWebError before branching, so that the error state is recorded even when offline
     * content is shown instead of an error page.
     */
    public void onLoadError(int errorCode, String msgError, String url) {
        isWebError = true;
        // Only code -2 falls back to the stored offline payload, and only when offlineContent has
        // been assigned; every other code shows the error page.
        if (errorCode == -2 && offlineContent != null) {
            loadData(offlineContent.payload);
        } else {
            loadErrorPage(msgError, url);
        }
    }

    /**
     * Fills the errorpage.html asset template and loads it as data. size must already be set,
     * because its width and height are read without a null check.
     */
    private void loadErrorPage(String error, String url) {
        if (isErrorSuppressed) {
            return;
        }

        Map<String, String> variables = new HashMap<>();
        variables.put("pageWidth", String.valueOf(size.w));
        variables.put("pageHeight", String.valueOf(size.h));
        // trimToString substitutes ERR_UNKNOWN when the error text is null or blank.
        variables.put("description", StringEx.trimToString(error, ERR_UNKNOWN));
        // The shown URL has its query removed and any credentials masked by getExternalUrl.
        variables.put("url", URI.withoutQuery(getExternalUrl(url)));

        String pageContent = StringEx.replaceVariables(AssetsEx.getString("errorpage.html"), variables);

        loadData(pageContent);
        isWebError = true;
    }

    public static String getExternalUrl(String url) {
        try {
            if (url.contains("@")) {
                // When the URL has no "//", indexOf returns -1 and the colon search starts at the
                // beginning of the string.
                int indexColon = url.indexOf(":", url.indexOf("//"));
                if (indexColon != -1) {
                    int indexAt = url.indexOf("@", indexColon);
                    if (indexAt != -1) {
                        url = url.substring(0, indexColon + 1) + "***" + url.substring(indexAt);
                    }
                }
            }
        } catch (Exception ignored) {
            // -- ignored
        }
        return url;
    }

    public boolean shouldInjectViewportAtLoadTime(String url) {
        if (injectViewportAtLoadTime) {
            return true;
        }

        PLItemViewWeb.isIntegration(url);

        return true;
    }

    /**
     * Kept as one field so that ThreadEx.removeCallbacks receives the same Runnable instance that
     * was scheduled; a fresh method reference would not match it.
     */
    protected Runnable onLoadTimeout = this::onLoadTimeout;

    protected OnWebViewListener onWebViewListener;

    /**
     * When set, supplies the main crop page and optional login used by loadControlUrl1,
     * loadControlUrl2 and prepareCrop; when null, crop data is parsed from the response body
     * instead.
     */
    public HtmlCropData webcropData;

    protected RoundedCornerLayout vwContents;
    protected AbsoluteLayout vwCropOuterContainer;
    protected AbsoluteLayout vwCropContainer;
    protected View vwWebControl;
    public boolean isStatic = false;

    /**
     * Tri-state: null means no explicit choice, and only Boolean.TRUE forces isOpaque to return
     * true.
     */
    public Boolean opaque = null;
    private NTPDate _lastOnlineEvent;

    protected String url;

    // Original URL, may differ from url
    public String realUrl;
    public String cacheControl;

    /**
     * Fixed pixel size; when non-null it overrides the measured size in onMeasure, and it feeds
     * the error page and the cache lookup in onLoadTimeout.
     */
    public SizeEx size;
    /**
     * Viewport passed to redirect resolution and to intercepted requests. A crop page with its own
     * viewport replaces it in loadControlUrl2.
     */
    public SizeEx viewport;
    public boolean isWebError = false;
    public boolean isWebLoaded = false;
    public boolean hasJsErrors = false;
    public boolean hasViewport = false;

    public WebCacheStrategyConstants cacheStrategy;
    /**
     * Set when the page is loaded from cache after a timeout. getResponse then answers cache
     * misses with empty responses instead of null.
     */
    public boolean isWebTimeout = false;
    public AdBlocker adBlocker;
    public SiteBlocker siteBlocker;
    public WebPreloader preloader;
    /**
     * When false, loadControlUrl skips WebPreloader.resolve and loads the URL directly as a
     * redirect response.
     */
    public boolean checkRedirects = true;

    /**
     * View-wide switch; when true, isResponseDefaultManaged returns true for every request.
     */
    private boolean isBypassingCache = false;
    public boolean isErrorSuppressed = false;
    private boolean isMediaPlaybackAllowed = false;
    /**
     * Gates whether getResponse writes its chosen viewport size onto the outgoing request.
     */
    public boolean isInjectViewportAtLoadTime = true;
    public boolean resetBackgroundAtLoadTime = false;
    /**
     * When true, the public shouldInjectViewportAtLoadTime returns true straight away.
     */
    public boolean injectViewportAtLoadTime = false;
    public boolean isAutoRenderScriptInjected = false;
    public boolean desktopMode;
    protected List<JavascriptCommand> javascriptQueue = new ArrayList<>();
    /**
     * Payload loaded by onLoadError for error code -2 instead of an error page.
     */
    public PLItemOfflineContent offlineContent;

    public void loadUrl(String url) {
        loadUrl(url, url);
    }

    /**
     * The base implementation only records both URLs and clears the per-page error,
     * JavaScript-error and viewport flags; urlOriginal is kept in realUrl because url may later be
     * replaced by a crop URL.
     */
    public void loadUrl(String url, String urlOriginal) {
        this.url = url;
        this.realUrl = urlOriginal;
        isWebError = false;
        hasJsErrors = false;
        hasViewport = false;
    }

    /**
     * Within 15 seconds of the last network event this returns false, so an error page is not
     * reloaded twice. After that it reports whether the page is in error.
     */
    public boolean isPendingReloadOnOnlineEvent() {
        if (_lastOnlineEvent != null && Math.abs(new Date().getTime() - _lastOnlineEvent.toDate().getTime()) < NETWORK_EVENT_TIMEOUT) {
            return false;
        }
        return isWebError;
    }


    /**
     * Stamps every accepted event and reloads when online, or when offline but showing an error.
     * Example: online at 0 s reloads, offline at 5 s is ignored, offline at 20 s is stamped and
     * reloads only if isWebError.
     */
    public void onOnline(boolean isOnline) {
        // Offline events that arrive within the 15 second window after any accepted event are
        // dropped without updating the timestamp.
        if (!isOnline && _lastOnlineEvent != null && Math.abs(new Date().getTime() - _lastOnlineEvent.toDate().getTime()) < NETWORK_EVENT_TIMEOUT) {
            return;
        }
        _lastOnlineEvent = new NTPDate();
        if (isOnline || isWebError) {
            reload();
        }
    }

    /**
     * Any exception from the response singleton, such as no instance yet, counts as no keyboard
     * support.
     */
    public static boolean isKeyboardSupported() {
        try {
            return PLResponse.getInstance().isKeyboardSupported();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the flag forces it, otherwise only for widget URLs.
     */
    protected boolean isAutoRenderScriptInjected(String url) {
        if (isAutoRenderScriptInjected) {
            return true;
        }

        return isWidgetUrl(url);
    }

    /**
     * True for URLs under the fixed widget content prefixes (with a single or a doubled slash),
     * for widget subdomains matched by the regex, or for any URL containing "/playerjs/"; null
     * gives false.
     */
    public static boolean isWidgetUrl(String url) {
        return (url != null && (url.startsWith("https://content.signage.example//widgets/") || url.startsWith("https://content.signage.example/widgets/") || url.matches("https://widget.*\\.signage\\.example/.*") || url.contains("/playerjs/")));
    }

    /**
     * Only WIDGET and WEBSITE items whose link passes the URL test qualify; a null item gives
     * false.
     */
    public static boolean isWidgetUrl(PLItemBase item) {
        return (
                item != null &&
                        (item.type == PLItemTypeConstants.WIDGET || item.type == PLItemTypeConstants.WEBSITE) &&
                        isWidgetUrl(item.getLink())
        );
    }

    public static boolean isMediaPlaybackAllowed(String url) {
        return isMediaAutoplay(url);
    }

    /**
     * Returns false for one fixed host address and for one fixed domain, and true for every other
     * URL.
     */
    public static boolean isPreloadable(String url) {
        if ("10.42.1.44".equals(URI.getHost(url))) {
            return false;
        }

        return !"sharepoint.com".equalsIgnoreCase(HttpUtils.getDomain(url));
    }

    /**
     * Empty or null URLs give false.
     */
    public static boolean isMediaAutoplay(String url) {
        if (!StringUtils.isEmpty(url)) {
            // This substring test matches "autoplay" anywhere in the URL, so "?autoplay=0" also
            // returns true before the parameter checks are reached.
            if (StringUtils.contains(url, "autoplay")) {
                return true;
            }
            if (URI.containsParam(url, "autoplay")) {
                return true;
            }
            if (NumberUtils.parseBool(URI.getQuery(url, "autoplay"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the item's experimental "autoplay" option; a null item gives false.
     */
    public static boolean isMediaAutoplay(PLItemBase item) {
        if (item != null) {
            return item.getExperimentalOptions().getBool("autoplay");
        }

        return false;
    }

    /**
     * Lets the superclass measure first, then replaces the result with the fixed size when one is
     * set; otherwise it keeps the measured values.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size != null) {
            Log.d(TAG, "Fixed size " + size.w + " x " + size.h);

            setMeasuredDimension(size.w, size.h);
        } else {
            Log.d(TAG, "Measured size " + getMeasuredWidth() + " x " + getMeasuredHeight());

            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    /**
     * Certain unit types always get software rendering; every other unit uses the flag stored in
     * web-software.dat.
     */
    public static boolean isSoftwareAcceleratedSuggested() {
        if (UnitTypeConstants.isPusco(UnitTypeConstants.getUnitType())) {
            return true;
        }
        return PLStorage.readBoolean(PLStorage.getFile(PLStorageFolderConstants.DATA, "web-software.dat"));
    }

    /**
     * Stores the negation, so passing true writes false ("not software"), and
     * isSoftwareAcceleratedSuggested later reads that as false.
     */
    public static void setIsHardwareAcceleratedSuggested(boolean isAccelerated) {
        FileEx.writeBoolean(PLStorage.getFile(PLStorageFolderConstants.DATA, "web-software.dat"), !isAccelerated);
    }

    /*
    Checks for method POST of webview request
     */
    public static boolean isBypassingCache(WebResourceRequest request, String url) {
        // POST requests always bypass the cache; if getMethod throws, the error is printed and the
        // request is treated as cacheable.
        try {
            if (HttpMethodConstants.POST.equals(request.getMethod())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /*
    Checks for method POST of crosswalk webview request
     */
    public static boolean isBypassingCache(XWalkWebResourceRequest request, String url) {
        // Same POST rule for engine requests of the other type, with the same handling of
        // exceptions.
        try {
            if (HttpMethodConstants.POST.equals(request.getMethod())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Decides from the URL alone whether a page must skip the offline cache. The rules cover an
     * explicit parameter, gadgets, file URLs, a test credential, a fixed set of hosts and one page
     * prefix, and online widgets.
     */
    public static boolean isBypassingCache(String url) {
        String host = URI.getHost(url);
        String param = URI.getParam(url, "offlinecache");
        // Only a present offlinecache parameter that parses to false bypasses:
        // "offlinecache=false" returns true here, while "offlinecache=true" falls through to the
        // other rules.
        if (!StringUtils.isEmpty(param) && !BooleanEx.valueOf(param)) {
            return true;
        }
        // The file: test is in its own check below, because local files are never served from the
        // web cache.
        if (PLItemViewWeb.isGadget(url)) {
            return true;
        }
        if (StringUtils.startsWith(url, "file:/")) {
            return true;
        }
        if (StringUtils.contains(url, ":testuser")) {
            return true;
        }

        // Host checks use suffix matching, so any subdomain of a listed host bypasses as well.
        if (StringUtils.endsWith(host, "centiro.com")) {
            return true;
        }
        if (StringUtils.endsWith(host, "vizia.brandwatch.com")) {
            return true;
        }
        if (StringUtils.endsWith(host, "cirrus.facility.example")) {
            return true;
        }
        if (StringUtils.endsWith(host, "player.vimeo.com")) {
            return true;
        }
        if (StringUtils.endsWith(host, "klipfolio.com")) {
            return true;
        }
        if (StringUtils.endsWith(host, "zendesk.com")) {
            return true;
        }
        if (StringUtils.equalsIgnoreCase(host, "intra")) {
            return true;
        }
        if (StringUtils.startsWith(url, "https://kunder.signage.example/client_a/mspb.php")) {
            return true;
        }
        if (StringUtils.endsWith(host, "office365.com")) {
            return true;
        }
        // Last rule; see isOnlineWidget for the experimental switch that turns it off.
        if (isOnlineWidget(url)) {
            return true;
        }
        return false;
    }

    /**
     * Any exception while reading the item is swallowed and gives false.
     */
    public static boolean isFirebaseWidget(PLItemBase item) {
        try {
            if (item != null && item.type == PLItemTypeConstants.WEBSITE && isFirebaseWidget(item.getLink())) {
                return true;
            }

        } catch (Exception ignored) {
            // -- ignored
        }
        return false;
    }

    /**
     * A widget URL counts only when its widgetTemplateID parameter parses to 120, 124 or 126;
     * every other id gives false.
     */
    public static boolean isFirebaseWidget(String url) {
        if (isWidgetUrl(url)) {
            int templateId = IntegerEx.valueOf(URI.getParam(url, "widgetTemplateID"));
            if (templateId == 120 || templateId == 124 || templateId == 126) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same template ids as isFirebaseWidget, but always returns false when the
     * experimental "offlinecache" option equals "*", so that setting keeps these widgets
     * cacheable.
     */
    private static boolean isOnlineWidget(String url) {
        if ("*".equals(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("offlinecache"))) {
            return false;
        }
        if (isWidgetUrl(url)) {
            int templateId = IntegerEx.valueOf(URI.getParam(url, "widgetTemplateID"));
            if (templateId == 120 || templateId == 124 || templateId == 126) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for the main document request (same URL as the page), for requests whose URL contains
     * the offline site marker, or when the page URL starts with the fixed prefix.
     */
    private boolean shouldInjectViewportAtLoadTime(String url, WebRequest request) {
        if (StringEx.isUrlEquals(url, request.request.url)) {
            return true;
        }
        if (StringUtils.contains(request.request.url, "offline_site_v11_")) {
            return true;
        }
        if (StringUtils.startsWithIgnoreCase(url, "https://hq.catering.example/hq")) {
            return true;
        }
        return false;
    }

    /**
     * True means the request is left out of the custom cache path: local or data URLs, or any of
     * the three bypass tests (view flag, page URL, request URL).
     */
    protected boolean isResponseDefaultManaged(WebRequest request) {
        return
                WebRequest.isUrlLocal(request.request.url) ||
                        WebRequest.isDataUrl(request.request.url) ||
                        isBypassingCache ||
                        isBypassingCache(url) ||
                        isBypassingCache(request.request.url);
    }

    /**
     * On the two box types checked first, local and data URLs skip the first shortcut, but "data:"
     * URLs still return true through the second check.
     */
    protected boolean isResponseDefaultManaged(WebResourceRequest request) {
        DebugLog.d(TAG, "isResponseDefaultManaged.1");
        if (!UnitTypeConstants.isRk3288Box() && !UnitTypeConstants.isA7Box() && (WebRequest.isUrlLocal(request.getUrl().toString()) || WebRequest.isDataUrl(request.getUrl().toString()))) {
            return true;
        }
        DebugLog.d(TAG, "isResponseDefaultManaged.2");
        if (request.getUrl().toString().startsWith("data:")) {
            return true;
        }
        DebugLog.d(TAG, "isResponseDefaultManaged.3");
        DebugLog.d(TAG, "333 = " + isBypassingCache);
        DebugLog.d(TAG, "3 = " + url + " === " + isBypassingCache(url));
        DebugLog.d(TAG, "33 = " + request.getUrl().toString() + " ==== " + isBypassingCache(request.getUrl().toString()));
        if (isBypassingCache || isBypassingCache(url) || isBypassingCache(request.getUrl().toString())) {
            return true;
        }
        DebugLog.d(TAG, "isResponseDefaultManaged.4 for " + request.getUrl().toString());
        return false;
    }

    /**
     * Serves one intercepted request through WebRequest. It returns a response when one has a MIME
     * type, an empty response for blocked URLs or after a timeout, and null to let the engine
     * handle the request itself. Every non-null response is reported to the listener.
     */
    public HttpResponse getResponse(WebRequest request) {
        Log.d(TAG, "getResponse for request " + request.request.url);

        SizeEx viewportSize = null;
        // The view viewport is a candidate only when the request is one of the special cases and
        // the public hook agrees.
        if (shouldInjectViewportAtLoadTime(url, request) && shouldInjectViewportAtLoadTime(request.request.url)) {
            viewportSize = viewport;
        }

        // A viewport already set on the request wins over the view viewport.
        if (request.viewportSize != null) {
            viewportSize = request.viewportSize;
        }

        // Pages whose URL contains "deliverHTML.php?" always get the view viewport, overriding the
        // request's own.
        if (StringUtils.contains(url, "deliverHTML.php?")) {
            viewportSize = viewport;
        }

        // Blocked URLs are answered with an empty response before any network or cache access.
        if (AdBlocker.isUrl(adBlocker, request.request.url) || SiteBlocker.isUrl(siteBlocker, request.request.url)) {
            HttpResponse response = HttpResponse.createEmptyResponse(request.request.url);
            if (onWebViewListener != null) {
                onWebViewListener.onRequestFinished(request, response);
            }
            return response;
        }


        // The later assignments override the earlier ones. Example: a POST while offline with no
        // cacheStrategy ends as CACHE_ONLY, and a set cacheStrategy overrides both.
        WebCacheStrategyConstants strategy = null;
        if (request.request != null && request.request.method != null) {
            switch (request.request.method) {
                case POST:
                    strategy = WebCacheStrategyConstants.NETWORK_ONLY;
                    break;
            }
        }

        if (!NetworkListener.isConnected() || NetDisablerService.isDisabled()) {
            strategy = WebCacheStrategyConstants.CACHE_ONLY;
        }

        if (cacheStrategy != null) {
            strategy = cacheStrategy;
        }

        Log.d(TAG, "getResponse for request " + request.request.url + " with cache strategy " + strategy);

        // Uses the fast web timeout profile for every intercepted request.
        request.request.timeouts = HttpType.FAST_WEB;
        request.cacheStrategy = strategy;

        // When this flag is false, request.viewportSize keeps whatever value it had, and the
        // computed size is discarded.
        if (isInjectViewportAtLoadTime) {
            request.viewportSize = viewportSize;
        }
        // A response without a MIME type is treated as not found.
        HttpResponse response = request.get();
        if (response != null && !StringUtils.isEmpty(response.getMimeType())) {
            if (onWebViewListener != null) {
                onWebViewListener.onRequestFinished(request, response);
            }
            return response;
        }

        // After a timeout fallback, misses become empty responses so the cached page does not wait
        // on the network; SSL handshake failures are excluded and return null.
        if (isWebTimeout && (response == null || response.statusCode != HttpResponse.HTTP_ERROR_SSL_HANDSHAKE)) {
            Log.d(TAG, "Did not find anything on timeout for url " + request.request.url);

            response = HttpResponse.createEmptyResponse(request.request.url);
            if (onWebViewListener != null) {
                onWebViewListener.onRequestFinished(request, response);
            }
            return response;
        }

        // Null hands the request back to the engine's default loading.
        return null;
    }

    protected static boolean isAsyncWebSupported(WebRequest request) {
        return false;
    }

    /**
     * Base default: no bitmap capture.
     */
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Left empty, so layer-type changes on this view have no effect.
     */
    @Override
    public void setLayerType(int layerType, Paint paint) {

    }

    public void setCornerRadius(int radius) {

    }

    /**
     * Preloading is indicated only by whether a preloader is assigned.
     */
    public boolean isWebPreloading() {
        return preloader != null;
    }

    /**
     * Callbacks for load progress, finished subrequests, redirect resolution, SSL errors and
     * texture updates. onRequestFinished is called from getResponse.
     */
    public interface OnWebViewListener {

        void onLoadStarted(PLWebView web, String url);

        void onLoadFinished(PLWebView web, String url);

        void onLoadInit(PLWebView web, String url);

        void onRequestFinished(WebRequest webRequest, HttpResponse response);

        void onResolved(PLWebView web, String originalUrl, String resolvedUrl);

        boolean onReceivedSslError();

        void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);
    }

    /**
     * First step of the load chain; both branches end in the abstract
     * loadControlUrl(HttpResponse), which subclasses are expected to forward into loadControlUrl1.
     */
    protected void loadControlUrl(String url) {

        if (!checkRedirects) {
            loadControlUrl(HttpResponse.createRedirect(url));
            return;
        }

        // Resolution finishes asynchronously, and the load happens in the callback with the
        // resolved URL wrapped as a redirect response.
        WebPreloader.resolve(url, viewport, isWebSslErrorIgnored(), resolvedUrl -> loadControlUrl(HttpResponse.createRedirect(resolvedUrl)));
    }

    /**
     * When crop data carries a login URL, loadControlUrl2 runs only after WebLogin reports ready;
     * otherwise it runs straight away.
     */
    protected void loadControlUrl1(HttpResponse response) {
        if (webcropData != null && webcropData.login != null && webcropData.login.url != null) {
            WebLogin.go(webcropData.login, new OnReadyListener<WebLogin>() {
                @Override
                public void onReady(WebLogin item) {
                    loadControlUrl2(response);
                }
            });
            return;
        }

        loadControlUrl2(response);
    }

    /**
     * Prefers the configured crop data; otherwise it parses crop data out of the response body,
     * and any parse failure yields null.
     */
    private HtmlCropPage getCrop(HttpResponse response) {
        if (webcropData != null) {
            return webcropData.main;
        }

        try {
            String html = response.getBody();
            if (!StringUtils.isEmpty(html)) {
                HtmlCropData cropData = PLItemHtmlCrop.getHtmlCropDataWithCache(html);
                if (cropData != null) {
                    return cropData.main;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Positions the web control and its container so that only the crop rectangle shows, scaled by
     * the crop scale factor, then hands the response to loadControlUrl3. vwWebControl and
     * vwCropContainer must exist when a non-empty crop is found.
     */
    protected void loadControlUrl2(HttpResponse response) {
        Log.d("PLWebView", "Check crop data...");

        HtmlCropPage crop = getCrop(response);

        if (crop != null) {

            // Derives a crop from the viewport when none is given. Example: viewport 1920x1080
            // with scale 50 gives zoom 0.5 and crop (0,0,960,540). A scale of 0 keeps zoom at 1.
            // The result is written back into the crop page, so later calls reuse it.
            if (crop.crop == null && crop.viewport != null) {
                float zoom = 1.0f;
                if (crop.scale != 0) {
                    zoom = crop.scale / 100.0f;
                }

                crop.crop = new RectEx(0, 0, (int) (crop.viewport.w * zoom), (int) (crop.viewport.h * zoom));
            }

            if (!RectEx.isEmpty(crop.crop)) {
                // An empty crop rectangle skips all layout changes, but loadControlUrl3 still
                // runs.
                float scaleFactor = HtmlCropData.getScaleFactor(webcropData);
                Log.d("PLWebView", "CropData - scale = " + scaleFactor);

                // Shifts the control by minus the crop origin. Example: crop (100,50,400,300) with
                // no viewport places the control at (-100,-50) and sizes it 500x350, so the crop
                // area starts at the container origin.
                RectEx cropWebControl = new RectEx(
                        -crop.crop.x,
                        -crop.crop.y,
                        crop.viewport != null ? crop.viewport.w : crop.crop.x + crop.crop.width,
                        crop.viewport != null ? crop.viewport.h : crop.crop.y + crop.crop.height
                );

                Log.d("PLWebView",
                        String.format(
                                Locale.ENGLISH,
                                "CropData webControl! -> (%dx%d)+(%dx%d)",
                                cropWebControl.x,
                                cropWebControl.y,
                                cropWebControl.width,
                                cropWebControl.height
                        )
                );

                // Only AbsoluteLayout params carry x and y, so other params are left untouched.
                if (vwWebControl.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams vwWebContainerLayout = (AbsoluteLayout.LayoutParams) vwWebControl.getLayoutParams();
                    vwWebContainerLayout.x = cropWebControl.x;
                    vwWebContainerLayout.y = cropWebControl.y;
                    vwWebContainerLayout.width = cropWebControl.width;
                    vwWebContainerLayout.height = cropWebControl.height;
                    vwWebControl.setLayoutParams(vwWebContainerLayout);
                }

                // The view size is the control size multiplied by the scale factor; at 0.5,
                // 1920x1080 becomes 960x540.
                size = new SizeEx((int) (cropWebControl.width * scaleFactor), (int) (cropWebControl.height * scaleFactor));

                if (scaleFactor != 1.0f) {
                    // Zero duration with fill-after applies the scale at once and keeps it,
                    // pivoting on the top-left corner so the offsets above still line up.
                    Animation anim = new ScaleAnimation(scaleFactor, scaleFactor, scaleFactor, scaleFactor, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    anim.setFillAfter(true); // Needed to keep the result of the animation
                    anim.setDuration(0);

                    vwCropContainer.setAnimation(anim);
                }

                // The container is exactly the crop size at the origin, so it clips the shifted
                // control to the crop area.
                SizeEx cropContainerSize = SizeEx.valueOf(crop.crop.width, crop.crop.height);
                RectEx layoutCropContainer = new RectEx(
                        0,
                        0,
                        cropContainerSize.w,
                        cropContainerSize.h
                );

                Log.d("PLWebView",
                        String.format(
                                Locale.ENGLISH,
                                "CropData webControl container! -> (%dx%d)+(%dx%d)",
                                layoutCropContainer.x,
                                layoutCropContainer.y,
                                layoutCropContainer.width,
                                layoutCropContainer.height
                        )
                );

                if (vwCropContainer.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams container = (AbsoluteLayout.LayoutParams) vwCropContainer.getLayoutParams();
                    container.x = layoutCropContainer.x;
                    container.y = layoutCropContainer.y;
                    container.width = layoutCropContainer.width;
                    container.height = layoutCropContainer.height;
                    vwCropContainer.setLayoutParams(container);
                }

                // The crop's viewport and URL replace the view's, so later requests and error
                // pages use them.
                if (crop.viewport != null) {
                    viewport = crop.viewport;
                }

                if (!StringUtils.isEmpty(crop.url)) {
                    url = crop.url;
                }
            }
        }

        loadControlUrl3(response);
    }


    protected String getBaseURL(String url) {
        int indexQuestionBegin = url.indexOf("?");
        if (indexQuestionBegin != -1) {
            url = url.substring(0, indexQuestionBegin);
        }
        int indexSlash = url.lastIndexOf("/");
        if (indexSlash != -1) {
            url = url.substring(0, indexSlash);
        }
        return url;
    }

    public static Map<String, Object> getLastKnownWebInfo() {
        return webInfo;
    }

    /**
     * Builds a diagnostic map of the web engine package version, engine type, user agent and the
     * stored software-rendering flag, and also caches it for getLastKnownWebInfo.
     */
    public static Map<String, Object> getWebViewInfo() {
        Map<String, Object> ret = new HashMap<>();
        PackageInfo packageInfo = WebViewEx.getPackageInfo();
        if (packageInfo != null) {
            ret.put("versionName", packageInfo.versionName);
            ret.put("versionCode", packageInfo.versionCode);
        }

        // Type-specific entries appear only when a default engine class is known; the texture flag
        // exists only for the XWalk variant.
        Class webViewType = PLItemViewWeb.getDefaultWebViewClass();
        if (webViewType != null) {
            ret.put("type", webViewType.getSimpleName());

            if (webViewType == PLWebViewXWalk.class) {
                ret.put("textureView", PLWebViewXWalk.isTextureViewSuggested());
                ret.put("userAgent", CrossWalkEx.getDesktopUserAgent());
            } else {
                ret.put("userAgent", WebViewEx.getDesktopUserAgent());
            }
        }

        // softwareRendering is added only once the flag file has been written.
        if (PLStorage.getFile(PLStorageFolderConstants.DATA, "web-software.dat").exists()) {
            ret.put("softwareRendering", PLStorage.readBoolean(PLStorage.getFile(PLStorageFolderConstants.DATA, "web-software.dat")));
        }

        webInfo = ret;

        return ret;
    }

    /**
     * With crop data, it builds an outer and inner AbsoluteLayout once, using the control's
     * current layout params, and moves the control into the inner one. Without crop data, it
     * attaches the control directly unless it already has a parent.
     */
    protected void prepareCrop() {
        Log.d(TAG, "prepareCrop");
        if (webcropData != null) {
            ViewGroup.LayoutParams vwWebContainerDefLayout = vwWebControl.getLayoutParams();

            // The containers are created only on the first call, so repeated calls reuse them and
            // only re-add the control.
            if (vwCropContainer == null) {
                Log.d(TAG, "prepareCrop2");

                vwCropOuterContainer = new AbsoluteLayout(getContext());
                vwCropOuterContainer.setLayoutParams(vwWebContainerDefLayout);
                vwCropOuterContainer.setVisibility(VISIBLE);

                vwCropContainer = new AbsoluteLayout(getContext());
                vwCropContainer.setLayoutParams(vwWebContainerDefLayout);
                vwCropContainer.setVisibility(VISIBLE);
                vwCropOuterContainer.addView(vwCropContainer);

                addView(vwCropOuterContainer);
            }

            ViewEx.addView(vwCropContainer, vwWebControl);
        } else {
            if (vwWebControl.getParent() == null) {
                addView(vwWebControl);
            }
        }
    }

    /**
     * Always records the size, but resizes the control only without a crop container, because
     * loadControlUrl2 then sets the control geometry itself.
     */
    public void setSize(SizeEx viewSize) {
        size = viewSize;
        if (vwCropContainer == null) {
            ViewGroup.LayoutParams layoutParams = vwWebControl.getLayoutParams();
            layoutParams.width = viewSize.w;
            layoutParams.height = viewSize.h;
            vwWebControl.setLayoutParams(layoutParams);
        }
    }

    protected boolean isBypassingCache() {
        return isBypassingCache;
    }

    protected boolean isMediaPlaybackAllowed() {
        return isMediaPlaybackAllowed;
    }

    public void setIsErrorSuppressed(boolean isErrorSuppressed) {
        this.isErrorSuppressed = isErrorSuppressed;
    }

    public void setIsBypassingCache(boolean isBypassingCache) {
        this.isBypassingCache = isBypassingCache;
    }

    public void setIsMediaPlaybackAllowed(boolean isMediaPlaybackAllowed) {
        this.isMediaPlaybackAllowed = isMediaPlaybackAllowed;
    }

    /**
     * Inverts the flag: requiring a user gesture means playback is not allowed.
     */
    public void setMediaPlaybackRequiresUserGesture(boolean isUserGestureRequired) {
        setIsMediaPlaybackAllowed(!isUserGestureRequired);
    }

    public void setOnWebViewListener(OnWebViewListener onWebViewListener) {
        this.onWebViewListener = onWebViewListener;
    }

    public void evaluateJavascriptFromAsset(String path) {
        evaluateJavascriptFromAsset(path, new HashMap<String, String>());
    }

    /**
     * Loads the asset with variable substitution and runs it without a result callback.
     */
    public void evaluateJavascriptFromAsset(String path, Map<String, String> variables) {
        evaluateJavascript(AssetsEx.getString(path, variables), null);
    }

    /**
     * Cancels only the pending load-timeout callback.
     */
    public void stop() {
        ThreadEx.removeCallbacks(onLoadTimeout);
    }

    protected void loadControlUrlFromCache(HttpResponse response, boolean isTimeout) {
        loadControlUrlFromCache(response.url, isTimeout);
    }

    /**
     * Switches to cached mode before reloading through the redirect path; the timeout flag makes
     * getResponse return empty responses for cache misses.
     */
    protected void loadControlUrlFromCache(String responseUrl, boolean isTimeout) {
        setCachedMode(true);
        if (isTimeout) {
            isWebTimeout = true;
        }
        loadControlUrl(responseUrl);
    }

    /**
     * Cancels the pending timeout first so that it cannot fire again, then tries a cached GET of
     * the page at the current size. On a hit the cached page is loaded; on a miss, or with no
     * cache instance, the error page is shown.
     */
    protected void onLoadTimeout(String error) {

        ThreadEx.removeCallbacks(onLoadTimeout);

        WebCache instance = WebCache.getInstance();
        if (instance != null) {

            WebCacheResource resource = instance.get(url, HttpMethodConstants.GET, null, size);
            if (WebCacheResource.exists(resource)) {
                Log.d(TAG, "Fallback to cached version of " + url);
                loadControlUrlFromCache(resource.getResponse(), true);
                return;
            } else {
                Log.d(TAG, "Did not find cached version of " + url);
            }
        }

        isWebError = true;
        loadErrorPage(error, url);
    }

    protected void onLoadTimeout() {
        onLoadTimeout(ERR_TIMEOUT_RESPONSE);
    }

    /**
     * Opaque when explicitly set to true, or for integration or CI test URLs; otherwise
     * transparent.
     */
    @Override
    public boolean isOpaque() {
        if (Boolean.TRUE.equals(opaque)) {
            return true;
        }

        if (PLItemViewWeb.isIntegration(url)) {
            return true;
        }

        if (PLItemViewWeb.isCiTest(url)) {
            return true;
        }

        return false;
    }

    public void setIsOpaque(boolean isOpaque) {
        opaque = isOpaque;
    }
}
