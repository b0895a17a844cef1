/*
 * Hosts one Android WebView inside the PLWebView container and routes every page load and
 * subresource request through the app's own HTTP layer. prepare() builds and configures the
 * WebView once, and the load methods then pick the cache mode, media-gesture rule and
 * desktop/viewport mode before loading a data URL, a local file or a remote URL. A fresh
 * MyWebViewClient is installed per load; it intercepts requests, answers OPTIONS preflights
 * itself, fetches other resources synchronously or through AsyncWebResourceResponse, and reports
 * errors and completion back to the container. Completion is signalled once per load through the
 * shared isWebLoaded flag and the onLoadTimeout callback, which onPageFinished cancels.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.AsyncWebResourceResponse;
import com.pelnoro.media_unit.objects.HtmlCropData;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.WebConsoleMessage;
import com.pelnoro.media_unit.utils.UserAgentInterceptor;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLWebLog;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.media_unit.utils.web.WebCors;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.media_unit.utils.web.WebUtils;
import com.pelnoro.shared.objects.CacheControlUtils;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.WebViewEx;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.HttpUtils;
import com.pelnoro.shared.objects.web.WebCertificates;
import com.pelnoro.shared.objects.web.WebReasons;
import com.pelnoro.webviewpostinterceptor.WriteHandlingWebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PLWebViewDefault extends PLWebView {
    private final static String TAG = PLWebViewDefault.class.getName();

    /**
     * The container and the inner WebView are always kept VISIBLE whatever is requested; the
     * requested value only switches offscreen pre-rasterising (API 23+), so hidden pages stop
     * rasterising tiles but keep running.
     */
    @Override
    public void setVisibility(int visibility) {
        boolean vis = visibility == View.VISIBLE;
        android.util.Log.d(TAG, "Set visibility = "+ visibility);
        super.setVisibility(View.VISIBLE);
        if (vwWebView != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                vwWebView.getSettings().setOffscreenPreRaster(vis);
            vwWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reload() {
        android.util.Log.d(TAG, "WebView command reload");
        vwWebView.reload();
    }

    /**
     * Loads a page by URL string. Steps run in a fixed order: cache mode, media-gesture rule, a
     * new client bound to this URL as origin, and desktop mode, all before the load starts.
     * isWebLoaded is cleared so the next full onPageFinished counts as a new completion.
     * onLoadInit is called even when the WebView has not been prepared.
     */
    @Override
    protected void loadControlUrl3(String url) {
        android.util.Log.d(TAG, "loadControlURL : string");
        if (vwWebView != null) {
            // Passes true only when the page or this URL bypasses interception and cacheControl is
            // not a no-cache directive; setCachedMode may still force it to false.
            setCachedMode((isBypassingCache() || isBypassingCache(url)) && !CacheControlUtils.isNoCache(cacheControl));
            android.util.Log.d(TAG, "isUserGestureRequired for "+url+" : " + (!isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(url)));
            // Gesture is required only when neither the global flag nor the per-URL rule allows
            // playback; either one alone lifts the requirement.
            vwWebView.getSettings().setMediaPlaybackRequiresUserGesture(!isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(url));
            vwWebView.setWebViewClient(getWebViewClient(vwWebView, url));
            WebViewEx.setDesktopMode(vwWebView, true, size, isViewPortDisabled(getRequestUrl(url)));

            isWebLoaded = false;
            // Data URLs are decoded here and handed to loadData with their own mime type and
            // encoding; local files are read and always loaded as UTF-8 HTML; anything else goes
            // through getRequestUrl and loadUrl. Exceptions in any branch are only printed, so a
            // failed load leaves the old content and relies on the load timeout.
            if (WebRequest.isDataUrl(url)) {
                try {
                    HttpResponse response = HttpResponse.createFromDataUrl(url);
                    vwWebView.loadData(response.getBody(), response.getMimeType(), response.getEncoding());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (WebRequest.isUrlLocal(url)) {
                try {
                    HttpResponse response = HttpResponse.createFromFile(url);
                    vwWebView.loadData(response.getBody(),MimeTypeConstants.HTML.value, "utf-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else
                try {
                    vwWebView.loadUrl(getRequestUrl(url));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            WebViewEx.setDesktopMode(vwWebView, true, size, isViewPortDisabled(getRequestUrl(url)));
            // Apply the desktop mode again once the page had time to start loading
            ThreadEx.runOnUIThread(() -> WebViewEx.setDesktopMode(vwWebView, true, size, isViewPortDisabled(getRequestUrl(url))),
                    2000L);
        }
        if (onWebViewListener != null)
            onWebViewListener.onLoadInit(this, url);
    }

    private boolean isViewPortDisabled(String url) {
        try {
            String path = StringUtils.removeStart(URI.getPath(url), "/");
            if (StringUtils.startsWith(path, "AXV/")) // Workaround : disable viewport for AXV/ paths
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restarts the load timeout before loading from a prepared response: the pending onLoadTimeout
     * is removed first so only one is ever queued, and a new one is scheduled TIMEOUT_LOAD later
     * unless the view is already in the timed-out state.
     */
    @Override
    protected void loadControlUrl(HttpResponse response) {
        android.util.Log.d(TAG, "loadControlURL : response");
        removeCallbacks(onLoadTimeout);
        if (!isWebTimeout)
            ThreadEx.runOnUIThread(onLoadTimeout, TIMEOUT_LOAD);
        loadControlUrl1(response);
    }

    /**
     * Loads a response's URL after rewriting it with getRequestUrl. The media rule is checked
     * against the URL as provided, while the client origin and cache check use the rewritten one.
     * Any exception is printed and the load is skipped.
     */
    @Override
    protected void loadControlUrl3(HttpResponse response) {
        try {
            if (vwWebView != null) {
                String providedUrl = response.url;
                String url = getRequestUrl(providedUrl);

                android.util.Log.d(TAG, "WebView loadControlUrl3 " + providedUrl + " -> " + url);
                setCachedMode(isBypassingCache(url) && !CacheControlUtils.isNoCache(cacheControl));
                vwWebView.setWebViewClient(getWebViewClient(vwWebView, url));
                android.util.Log.d(TAG, "isUserGestureRequired for "+providedUrl+" <> "+url+" : " + (!isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(providedUrl)));
                vwWebView.getSettings().setMediaPlaybackRequiresUserGesture(!isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(providedUrl));

                isWebLoaded = false;
                vwWebView.loadUrl(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean isPreparedCommon = false;

    private static void prepareCommon() {
        if (isPreparedCommon)
            return;

        isPreparedCommon = true;
    }

    /**
     * A new client is built on every load, so its origin and learned charset never carry over from
     * a previous page. Before API 21 only the string-URL interception callback exists, hence the
     * older subclass.
     */
    public WebViewClient getWebViewClient(WebView webView, String origin) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return new MyWebViewClientBelowAPI20(webView, origin);

        return new MyWebViewClient(webView, origin);
    }

    /**
     * Older-API client: the string callback carries no headers, method or frame information, so
     * every request is treated as a main-frame request with no headers or payload.
     */
    public class MyWebViewClientBelowAPI20 extends MyWebViewClient {
        public MyWebViewClientBelowAPI20(WebView webView, String origin) {
            super(webView, origin);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return get(url, null, true, "GET", null, origin);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url, String method) {
            return get(url, null, true, method, null, origin);
        }
    }

    /**
     * Per-load client. origin is the page URL the load began with and may be replaced while
     * intercepting; originalCharSet starts null and takes the charset of the first synchronously
     * fetched response that reports one, which later requests then send along.
     */
    public class MyWebViewClient extends WebViewClient {
        public String origin;
        public String originalCharSet;

        public MyWebViewClient(WebView webView, String origin) {
            this.origin = origin;
        }

        /**
         * Every error is logged, but only failures whose URL shares its base with the container's
         * current url go to onLoadError; a failing image or script on another host is logged
         * without failing the load. The logging try block keeps a formatting failure from skipping
         * that report.
         */
        @Override
        public void onReceivedError(
                WebView view, int errorCode, String description, String failingUrl) {
            try {
                String message = String.format(Locale.ENGLISH, "Web error #%d %s while loading %s from %s", errorCode, description, failingUrl, url);
                Log.w(TAG, message);
                PLLog.w(message);
            } catch (Exception ignored) {
            }


            if (WebUtils.isBaseUri(failingUrl, url ))
                PLWebViewDefault.this.onLoadError(errorCode, description, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Same rule as the older callback: the API 23 form is logged in full, and onLoadError
         * fires only for errors on the container's base URL.
         */
        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                String message = String.format(Locale.ENGLISH, "Web error #%d %s while loading %s from %s", error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString(), url);
                Log.w(TAG, message);
                PLLog.w(error.toString());
            } catch (Exception ignored) {
            }


            if (WebUtils.isBaseUri(request.getUrl().toString(), url))
                PLWebViewDefault.this.onLoadError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            super.onReceivedError(view, request, error);
        }

        /**
         * Turns one intercepted request into a WebRequest and returns the response to hand back to
         * WebView, or null to let WebView load it itself. Conditional headers are removed so the
         * app's fetch never gets a 304 with no body to serve. When viewport injection is on, every
         * request carries the base viewport size and only main-frame requests carry the page
         * viewport too.
         */
        protected WebResourceResponse get(final String url, Map<String, String> requestHeaders, final boolean isMainFrame, final String method, String data, String origin) {
            if (requestHeaders != null) {
                requestHeaders.remove("If-None-Match");
                requestHeaders.remove("If-Modified-Since");
                requestHeaders.remove("ETag");
            }

            WebRequest request = new WebRequest();
            request.ignoreSslErrors = isWebSslErrorIgnored();
            request.request.ignoreSslErrors = isWebSslErrorIgnored();
            request.request.method = HttpMethodConstants.get(method);
            request.request.originalCharSet = originalCharSet;
            request.request.timeouts = HttpType.FAST_WEB;
            request.request.headers = requestHeaders;
            request.request.payload = data;
            request.request.origin = origin;
            if (isInjectViewportAtLoadTime) {
                if (isMainFrame)
                    request.viewportSize = viewport;
                request.baseViewportSize = viewport;
            }
            request.request.originalUrl = url;
            // originalUrl keeps what the page asked for, while url is the externally reachable
            // form actually fetched.
            request.request.url = getExternalUrl(url);


            // A configured Cache-Control value is always added, creating a header map when the
            // request had none, as on the older-API path.
            if (!StringUtils.isEmpty(cacheControl)) {
                if (request.request.headers == null)
                    request.request.headers = new TreeMap<String,String>();
                request.request.headers.put("Cache-Control", cacheControl);
            }

            // Requests the container chooses to leave alone return null so WebView loads them
            // natively.
            if (isResponseDefaultManaged(request))
                return null;

            // Async-capable requests return at once with a response whose body is filled later;
            // otherwise the fetch blocks this WebView worker thread, and a null response also
            // falls through to null.
            if (isAsyncWebSupported(request)) {
                android.util.Log.d(TAG, "create web resource for " + request.request.url + " in thread " + Thread.currentThread().getName());
                return createWebResourceResponse(request);
            } else {
                HttpResponse response = PLWebViewDefault.this.getResponse(request);
                if (response != null) {
                    if (StringEx.isEmpty(originalCharSet) && !StringEx.isEmpty(response.getCharSet()))
                        originalCharSet = response.getCharSet();

                    return createWebResourceResponse(request, response);
                }
            }

            return null;
        }

        protected WebResourceResponse createWebResourceResponse(WebRequest request) {
            return new AsyncWebResourceResponse(request, PLWebViewDefault.this, this, origin);
        }

        /**
         * Wraps a fetched HttpResponse for WebView. A null or invalid response yields null, which
         * makes WebView fetch the resource itself. Blank mime type and encoding default to
         * octet-stream and "binary". Only API 21+ can carry status, reason phrase and headers, so
         * older devices get body and content type only.
         */
        protected WebResourceResponse createWebResourceResponse(WebRequest request, HttpResponse response) {
            try {
                if (response != null) {
                    android.util.Log.d(TAG, String.format(Locale.ENGLISH, "createWebResourceResponse %s %s %s %d %s",
                            request.request.url,
                            StringEx.trimToString(response.getMimeType(), MimeTypeConstants.OCTET_STREAM.value),
                            StringEx.trimToString(response.getEncoding(), "binary"),
                            response.statusCode,
                            response.getReasonPhrase()
                    ));
                }
            } catch (Exception ignored) {
            }

            if (response != null && response.isValid()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int statusCode = response.statusCode;
                    if (statusCode == 206) //PARTIAL OK
                        // Report partial content as a plain 200 response
                        statusCode = 200;
                    // Response headers come from WebCors, which builds them from the request, the
                    // response and the current origin for the page's cross-origin checks.
                    TreeMap<String, String> headers = WebCors.getHeaders(request.request, response, origin);
                    return new WebResourceResponse(
                            StringEx.trimToString(response.getMimeType(), MimeTypeConstants.OCTET_STREAM.value),
                            StringEx.trimToString(response.getEncoding(), "binary"),
                            statusCode,
                            response.getReasonPhrase(),
                            headers,
                            response.getInputStream()
                    );
                } else
                    return new WebResourceResponse(
                            StringEx.trimToString(response.getMimeType(), MimeTypeConstants.OCTET_STREAM.value),
                            StringEx.trimToString(response.getEncoding(), "binary"),
                            response.getInputStream()
                    );
            }

            return null;
        }

        /**
         * Decides per request, in order: bypass for the whole page returns null, bypass for this
         * request defers to the superclass, default-managed requests return null, and any scheme
         * other than http, https or file returns null. Whatever passes gets OPTIONS preflights
         * answered locally and everything else fetched through get().
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            DebugLog.d(TAG, "shouldInterceptRequest ? " + request.getUrl());
            if (isBypassingCache(origin))
                return null;

            DebugLog.d(TAG, "shouldInterceptRequest1 ? " + request.getUrl());
            if (isBypassingCache(request, origin))
                return super.shouldInterceptRequest(view, request);

            DebugLog.d(TAG, "shouldInterceptRequest2 ? " + request.getUrl());
            if (isResponseDefaultManaged(request))
                return null;

            DebugLog.d(TAG, "shouldInterceptRequest3 ? " + request.getUrl());

            // Only http, https and file requests are intercepted
            String scheme = HttpUtils.getScheme(request.getUrl().toString());
            if (!ListsEx.contains(ListsEx.of("http", "https", "file"), scheme))
                return null;

            DebugLog.d(TAG, "shouldInterceptRequest4 ? " + request.getUrl());
            String url = request.getUrl().toString();
            // Requests to three specific hosts replace the client's origin field, so the new
            // origin also applies to every later request on this client, not just this one.
            if (StringUtils.contains(url, "app.powerbi.com")) {
                origin = "https://app.powerbi.com";
                android.util.Log.d(TAG, "Set interception to origin "+ origin);
            }
            if (StringUtils.contains(url, "live.yanzi.cloud")) {
                origin = "https://live.yanzi.cloud";
                android.util.Log.d(TAG, "Set interception to origin "+ origin);
            }
            if (StringUtils.contains(url, "app.klipfolio.com")) {
                origin = "https://app.klipfolio.com";
                android.util.Log.d(TAG, "Set interception to origin "+ origin);
            }
            android.util.Log.d(TAG, "shouldInterceptRequest method = " + request.getMethod() + " = " + request.getUrl().toString()+" with origin "+origin);
            // Preflights never reach the network; OptionsAllowResponse allows the page's origin
            // with a fixed set of methods and headers.
            if (StringUtils.equalsIgnoreCase(request.getMethod(), "OPTIONS")) {
                String thisOrigin = getOrigin(origin);
                android.util.Log.d(TAG, "Options call intercepted for origin "+ thisOrigin);
                return OptionsAllowResponse.build(thisOrigin);
            }

            String data = null;
            // Only requests wrapped by the write-handling interceptor carry a captured body; for
            // all others data stays null and the fetch has no payload.
            if (request instanceof WriteHandlingWebResourceRequest){
                try {
                    WriteHandlingWebResourceRequest vRequest = (WriteHandlingWebResourceRequest)request;
                    data = vRequest.getAjaxData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return get(request.getUrl().toString(), request.getRequestHeaders(), request.isForMainFrame(), request.getMethod(), data, origin);
        }

        /**
         * Reduces a URL to its origin through HttpResponse, then maps one specific sharing host
         * onto its application host so the preflight allows the origin the page actually runs
         * under.
         */
        protected String getOrigin(String origin) {
            origin = HttpResponse.getOrigin(origin);
            if ("https://share.geckoboard.com".equalsIgnoreCase(origin))
                origin = "https://app.geckoboard.com";
            return origin;
        }

        /**
         * Credentials come first from user info embedded in the container's URL, then from the
         * crop data; with neither, or on any exception, the challenge is cancelled instead of
         * leaving the page waiting.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            try {
                android.util.Log.d(TAG, "onReceivedHttpAuthRequest = " + host + " : " + realm);
                StringEx.UriAuth auth = StringEx.getUrlAuth(PLWebViewDefault.this.url);
                if (auth == null)
                    auth = HtmlCropData.getAuth(PLWebViewDefault.this.webcropData);
                if (auth != null)
                    handler.proceed(auth.name, auth.password);
                else
                    handler.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                handler.cancel();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w(TAG, String.format("SSL error found (%s) [%s]", error.getUrl(), error));
            if (ResourcesEx.getBoolean(R.bool.BrowserSslErrorIgnore)) {
                Log.d(TAG, "SSL error suppressed by configuration.");
                handler.proceed();
            } else if (WebCertificates.getInstance().verify(error)) {
                Log.d(TAG, "SSL error suppressed by custom certificate.");
                handler.proceed();
            } else {
                Log.d(TAG, "SSL error found.");
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * Runs on every navigation. The optional script clears the body background to fully
         * transparent so the container shows through from the start. data:text/html URLs hold the
         * whole page, so only a short marker is logged.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (resetBackgroundAtLoadTime)
                vwWebView.evaluateJavascript("document.body.style.backgroundColor = '#ffffff00'", null);

            String logUrl = url;
            if (StringUtils.startsWith(logUrl, "data:text/html"))
                logUrl = "data:text/html (truncated)";
            android.util.Log.d("Playback", "onPageStarted : " + logUrl);
            PLLog.d("onPageStarted : " + logUrl);
            isWebLoaded = false;
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Counts a load as finished once: calls under 100% progress are ignored, and after the
         * first full one isWebLoaded blocks repeats until onPageStarted or a new load clears it.
         * The flag is set before the timeout is cancelled and the listener called, so a second
         * callback during the listener is ignored as well.
         */
        public @Override
        void onPageFinished(WebView view, String url) {
            android.util.Log.d(TAG, "onPageFinished : " + url+"("+view.getProgress()+"%)");

            super.onPageFinished(view, url);

            if (view.getProgress() < 100) {
                return;
            }
            if (isWebLoaded) {
                return;
            }

            isWebLoaded = true;

            ThreadEx.removeCallbacks(onLoadTimeout);

            String logUrl = HttpUtils.capToLength(url, 100);
            android.util.Log.d(TAG, "onPageFinished : " + logUrl);
            PLLog.d("onPageFinished : " + logUrl);

            if (isSoftwareAcceleratedSuggested())
                vwWebView.setBackgroundColor(Color.TRANSPARENT);
            if (onWebViewListener != null)
                onWebViewListener.onLoadFinished(PLWebViewDefault.this, url);
        }

    }

    /**
     * A new chrome client per call; the one in use is set once in prepare().
     */
    public WebChromeClient getWebChromeClient() {
        return new MyWebChromeClient();
    }

    /**
     * Dialogs from page scripts are cancelled and reported as handled, so no dialog appears and
     * scripts continue: alert returns, confirm resolves false and prompt resolves null.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                result.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            try {
                result.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            try {
                result.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        /**
         * Each console message goes to up to three sinks, each in its own try block so a failure
         * in one does not skip the others: errors go to PLLog with source and line, and every
         * message goes to the console listeners and to the web log. The superclass result is
         * returned unchanged.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            try {
                android.util.Log.d(TAG, "ConsoleMessage : " + consoleMessage.message() );

                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    PLLog.e(String.format(Locale.ENGLISH, "JS Error: \"%s\", source: %s (%d) [%s]",
                        consoleMessage.message(),
                        consoleMessage.sourceId(),
                        consoleMessage.lineNumber(),
                        url
                    ));
            } catch (Exception ignored) {
            }

            try {
                PLWebView.OnWebConsoleListeners.onMessage(new WebConsoleMessage(
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId(),
                        WebConsoleMessage.WebConsoleMessageType.get(consoleMessage.messageLevel())
                ));
            } catch (Exception ignored) {
            }

            try {
                PLWebLog.getInstance(PLWebLog.class)
                    .add(new PLLog.Entry(
                        PLLog.EntryKind.WEB,
                        String.format(Locale.ENGLISH, "%s:%d - %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message())
                    ));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * The single WebView; null before prepare() and after onDestroy(), which is why most methods
     * check it first.
     */
    private WebView vwWebView;

    public PLWebViewDefault(Context context) {
        super(context);
    }

    /**
     * Idempotent: prepareCommon runs on every call, but the WebView is built only once. It is
     * exposed to the base class through vwWebControl and given the chrome client and a client with
     * no origin until the first load installs its own.
     */
    @Override
    public void prepare() {
        prepareCommon();
        if (vwWebView != null)
            return;

        vwWebView = new WebView(getContext());
        vwWebView.setBackgroundColor(Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vwWebView.setDefaultFocusHighlightEnabled(false);
        vwWebControl = vwWebView;

        vwWebView.setWebChromeClient(getWebChromeClient());
        vwWebView.setWebViewClient(getWebViewClient(vwWebView, null));

        // Software layering is used when the container suggests it; otherwise no layer is
        // requested.
        if (isSoftwareAcceleratedSuggested())
            vwWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        else
            vwWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        android.util.Log.d(TAG, "keyboard support = " + isKeyboardSupported());
        // The WebView only takes focus when keyboard input is supported, so without a keyboard it
        // cannot grab focus from other views.
        vwWebView.setFocusableInTouchMode(isKeyboardSupported());
        vwWebView.setFocusable(isKeyboardSupported());

        vwWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        vwWebView.setVerticalScrollBarEnabled(false);
        vwWebView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = vwWebView.getSettings();
        // Pinch and page zoom stay available while every zoom control is hidden.
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        WebViewEx.setAppCacheEnabled(webSettings, true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webSettings.setSafeBrowsingEnabled(false);
        webSettings.setDatabaseEnabled(true);
        // At this point url is the container's current url, which may still be null before the
        // first load; each load recomputes the rule for its own URL.
        boolean isUserGestureRequired = !isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(url);
        android.util.Log.d(TAG, "isUserGestureRequired for "+url+" : "+isUserGestureRequired);
        webSettings.setMediaPlaybackRequiresUserGesture(isUserGestureRequired);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            webSettings.setOffscreenPreRaster(false);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(vwWebView, true);
        }

        // Remote debugging of page content is switched on process-wide when the experimental
        // "debug" option is set.
        if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("debug"))
            WebView.setWebContentsDebuggingEnabled(true);

        webSettings.setUserAgentString(UserAgentInterceptor.getUserAgent());
        // A new WebView usually has no layout params yet, so they are created at the container's
        // size; otherwise the existing ones are resized. Any failure is printed and preparation
        // continues to prepareCrop.
        try {
            android.util.Log.d(TAG, "Webview size = "+size.w+"x"+size.h);
            ViewGroup.LayoutParams layout = vwWebView.getLayoutParams();
            if (layout == null)
                layout = new ViewGroup.LayoutParams(size.w, size.h);
            layout.width = size.w;
            layout.height = size.h;
            vwWebView.setLayoutParams(layout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        prepareCrop();
    }

    /**
     * Network-only and network-first strategies always force the value to false; for example, true
     * under NETWORK_FIRST becomes false before reaching WebViewEx.
     */
    @Override
    public void setCachedMode(boolean value) {
        if (cacheStrategy == WebCacheStrategyConstants.NETWORK_ONLY || cacheStrategy == WebCacheStrategyConstants.NETWORK_FIRST)
            value = false;
        android.util.Log.d(TAG, "set cached mode "+value);
        if (vwWebView != null)
            WebViewEx.setCachedMode(vwWebView, value);
    }

    /**
     * Static views load webViewUrl directly with a client bound to it, skipping the base-class
     * load path, timeout and desktop mode. Other views apply desktop mode first, then record the
     * URL in the base class before starting the controlled load.
     */
    @Override
    public void loadUrl(String url, String webViewUrl) {
        android.util.Log.d(TAG, "WebView command loadUrl "+url);
        android.util.Log.d(TAG, "loadUrl : " + url);

        if (isStatic) {
            String requestUrl = getRequestUrl(webViewUrl);

            vwWebView.setWebViewClient(getWebViewClient(vwWebView, requestUrl));

            boolean isUserGestureRequired = !isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(webViewUrl);
            vwWebView.getSettings().setMediaPlaybackRequiresUserGesture(isUserGestureRequired);
            vwWebView.loadUrl(requestUrl);
        } else {
            WebViewEx.setDesktopMode(vwWebView, true, size, isViewPortDisabled(getRequestUrl(url)));
            super.loadUrl(url, url);
            loadControlUrl(url);
            if (isSoftwareAcceleratedSuggested())
                vwWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void addJavascriptInterface(Object object, String name) {
        if (vwWebView != null)
            vwWebView.addJavascriptInterface(object, name);
    }

    /**
     * Does nothing before prepare() or after onDestroy(), so the callback is never invoked then.
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (vwWebView != null)
            vwWebView.evaluateJavascript(script, resultCallback);
    }

    @Override
    protected void removeJavascriptInterface(String name) {
        if (vwWebView != null)
            vwWebView.removeJavascriptInterface(name);
    }

    /**
     * Draws the WebView into an ARGB_8888 bitmap sized to this container; returns null on any
     * failure, for example when the container has zero width or height and createBitmap throws.
     */
    @Override
    public Bitmap getBitmap() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vwWebView.draw(canvas);

            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void reacquire() {
    }


    /**
     * Static views are kept alive. Otherwise the WebView is detached from its parent, its pending
     * load timeout cancelled, then destroyed and cleared so a later prepare() can build a new one.
     */
    @Override
    protected void onDestroy() {
        if (isStatic)
            return;

        if (vwWebView != null) {
            ((ViewGroup) vwWebView.getParent()).removeView(vwWebView);
            ThreadEx.removeCallbacks(onLoadTimeout);
            vwWebView.removeAllViews();
            vwWebView.destroy();
            vwWebView = null;
        }
    }

    /**
     * The HTML goes through base64 because loadData with a plain encoding would read '#' and '%'
     * in the markup as URL syntax; UTF-8 bytes keep non-ASCII text intact.
     */
    @Override
    public void loadData(String data) {
        if (vwWebView != null) {
            String encodedHTML = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE);
            vwWebView.loadData(encodedHTML, "text/html; charset=utf-8", "base64");
        }
    }

    /**
     * Returning false tells the framework no offscreen buffer is needed when this view is drawn
     * with partial alpha.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected Object getControl() {
        return null;
    }

    /**
     * Unlike the load paths, which pass size, this applies desktop mode using viewport, and checks
     * the viewport exception against the container's current url.
     */
    @Override
    public void setDesktopMode(boolean value) {
        super.setDesktopMode(value);
        WebViewEx.setDesktopMode(vwWebView, value, viewport, isViewPortDisabled(getRequestUrl(url)));
    }

    /**
     * Resizes the existing layout params in place; the base class records the size first so later
     * prepare() calls use it too.
     */
    @Override
    public void setSize(SizeEx size) {
        super.setSize(size);

        if (size != null && vwWebView != null) {
            android.util.Log.d(TAG, "Setting web view size to " + size.w + "x" + size.h);
            ViewGroup.LayoutParams layout = vwWebView.getLayoutParams();
            layout.width = size.w;
            layout.height = size.h;
            vwWebView.setLayoutParams(layout);
        }
    }

    /**
     * After changing the setting, a synthetic down/up pair at (-1, -1), outside the view, is sent
     * so the page receives touch input without any element being hit.
     */
    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean value) {
        super.setMediaPlaybackRequiresUserGesture(value);
        if (vwWebView != null) {
            vwWebView.getSettings().setMediaPlaybackRequiresUserGesture(value);
            vwWebView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,-1f ,-1f , 0));
            vwWebView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,-1f ,-1f , 0));
        }
    }

    public boolean shouldInjectMuteScript() {
        return false;
    }

    /**
     * Builds the local reply to CORS preflight requests. The formatter is shared and
     * SimpleDateFormat is not thread-safe, so formatting runs under its lock; requests arrive on
     * WebView worker threads.
     */
    public static class OptionsAllowResponse {
        /**
         * The pattern has no zone field, so " GMT" is appended when the Date header is built; the
         * US locale keeps day and month names in English.
         */
        final static SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);

        static {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Returns status 200 with no body, allowing the given origin with credentials; Max-Age 600
         * lets the page cache this preflight for ten minutes. The header map is an anonymous
         * HashMap subclass filled in its initializer.
         */
        static WebResourceResponse build(final String origin) {
            Date now = new Date();
            final String nowDate;
            synchronized (formatter) {
                nowDate = formatter.format(now);
            }
            Map<String, String> headers = new HashMap<String, String>() {{
                put("Connection", "close");
                put("Content-Type", "text/plain");
                put("Date", nowDate + " GMT");
                put("Access-Control-Allow-Origin", origin);
                put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
                put("Access-Control-Max-Age", "600");
                put("Access-Control-Allow-Credentials", "true");
                put("Access-Control-Allow-Headers", "*, accept, authorization, Content-Type, x-csrf-token, X-Requested-With, Content-Length");
                put("Via", "1.1 vegur");
            }};
            return new WebResourceResponse(MimeTypeConstants.TXT.value, StandardCharsets.UTF_8.name(), 200, WebReasons.getReasonPhrase(200), headers, null);
        }
    }
}
