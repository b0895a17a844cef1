/*
 * Static WebView helpers. A lazily created, weakly held shared WebView runs JavaScript, while
 * other helpers clear cookies and cache, read the installed WebView package version and configure
 * a given WebView's zoom, cache and user agent. A desktop user agent is made by replacing the
 * first parenthesized token of an agent string. The platform default agent is cached in _userAgent
 * on the first successful lookup; getLastKnownDesktopUserAgent reads that cache without filling
 * it.
 */
package com.pelnoro.shared.objects;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.UserAgentInterceptor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class WebViewEx {

    private static final String TAG = WebViewEx.class.getSimpleName();
    /**
     * Held weakly so the shared WebView can be garbage-collected once nothing else references it;
     * getInstance then builds a fresh one without the old page state.
     */
    private static WeakReference<WebView> instance;
    /**
     * Null until getUserAgent runs; an empty value makes the next getUserAgent call retry.
     */
    private static String _userAgent;

    /**
     * Failures are only printed, in which case the callback is never invoked.
     */
    public static void evaluateJavascript(String js, ValueCallback<String> callback) {
        try {
            getInstance().evaluateJavascript(js, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies works asynchronously and its callback only logs the result; older
        // platforms use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Log.d(TAG, "Cookie removed: " + aBoolean);
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    public static void clearCache() {
        try {
            // A throwaway WebView is created just to reach the clear methods; the HTTP cache is
            // shared by the whole app, and clearCache(true) includes disk files.
            WebView webView = new WebView(ContextEx.getInstance().getApplicationContext());
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();

            clearCookies();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getVersion() {
        try {
            // Null when the WebView package is not installed or the lookup throws.
            return getPackageInfo().versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfo() {
        // Only the "com.google.android.webview" package is looked up.
        return PackageManagerEx.getPackageInfo("com.google.android.webview");
    }

    public static int getMajorVersion() {
        return VersionEx.getMajorNumber(getVersion());
    }

    /**
     * Both branches call getDefaultUserAgent. A failure leaves the cache null or empty, so the
     * next call tries again, and stripToNull turns an empty or blank agent into null.
     */
    private static String getUserAgent() {
        if (StringUtils.isEmpty(_userAgent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && !PackageManagerEx.contains("com.google.android.webview")
                        && !PackageManagerEx.contains("com.android.webview")) {
                    _userAgent = WebSettings.getDefaultUserAgent(ApplicationEx.getInstance());
                } else {
                    try {
                        _userAgent = WebSettings.getDefaultUserAgent(ApplicationEx.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                _userAgent = "";
            }
        }
        return StringUtils.stripToNull(_userAgent);
    }

    /**
     * Replaces the first parenthesized token. For example, "Mozilla/5.0 (Linux; Android 7.1.1;
     * Pixel Build/NDE63X; wv) AppleWebKit/537.36" becomes "Mozilla/5.0 (X11; Linux x86_64)
     * AppleWebKit/537.36". A string without "(" or ")" makes substring throw, and the input is
     * returned unchanged.
     */
    public static String getDesktopUserAgent(String userAgent) {
        if (StringUtils.isEmpty(userAgent)) return null;

        try {
            if (userAgent.contains("(X11; Linux x86_64)")) return userAgent;

            String token = userAgent.substring(userAgent.indexOf("("), userAgent.indexOf(")") + 1); /// e.g. (Linux; Android 7.1.1; Pixel Build/NDE63X; wv)
            String desktop_token = "(X11; Linux x86_64)";
            return userAgent.replace(token, desktop_token);
        } catch (Exception e) {
            // ignore
        }

        return userAgent;
    }

    public static String getDesktopUserAgent() {
        return getDesktopUserAgent(getUserAgent());
    }

    /**
     * Returns the user agent string seen last, converted to a desktop agent string.
     * <p>
     * Note: If a user agent has not been seen, then the function will return a null value.
     */
    public static String getLastKnownDesktopUserAgent() {
        if (_userAgent != null) {
            return getDesktopUserAgent(_userAgent);
        }

        return null;
    }

    public static void setDesktopMode(WebView webView, boolean desktopMode, SizeEx size) {
        setDesktopMode(webView, desktopMode, size, false);
    }

    public static void setDesktopMode(WebView webView, boolean desktopMode, SizeEx size, boolean loadViewport) {
        if (webView == null) return;

        // size is used only in this log line, but it must not be null.
        Log.d(TAG, "setDesktopMode " + desktopMode + " (" + size.toString() + ")");

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setMinimumFontSize(1);
        webSettings.setTextZoom(100);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // When the platform does not keep the FAR zoom setting, the initial scale is set to 1
        // percent instead.
        if (webSettings.getDefaultZoom() != WebSettings.ZoomDensity.FAR && webSettings.getLoadWithOverviewMode()) {
            webView.setInitialScale(1);
        }

        if (desktopMode) {
            // The agent comes from UserAgentInterceptor, not from this class's cache; desktop mode
            // rewrites its first token through getDesktopUserAgent.
            webSettings.setUserAgentString(getDesktopUserAgent(UserAgentInterceptor.getUserAgent()));
        } else {
            webSettings.setUserAgentString(UserAgentInterceptor.getUserAgent());
        }

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }

    public static WebView getInstance() {
        // A cleared weak reference gives null here and triggers creation of a new WebView with
        // JavaScript enabled.
        WebView webView = instance != null ? instance.get() : null;
        if (webView == null) {
            webView = new WebView(ContextEx.getInstance());
            webView.getSettings().setJavaScriptEnabled(true);

            instance = new WeakReference<>(webView);
        }
        return webView;
    }

    /**
     * A null WebView is ignored. Cached mode uses LOAD_DEFAULT, which follows HTTP cache headers;
     * otherwise LOAD_NO_CACHE always loads from the network.
     */
    public static void setCachedMode(WebView webView, boolean cached) {
        if (webView != null) {
            if (cached) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        }
    }

    public static void setAppCacheEnabled(WebSettings webSettings, boolean enabled) {
        try {
            Class<?> c = webSettings.getClass();
            // Looked up by reflection so this runs where the method no longer exists; there a
            // NoSuchMethodException is printed and nothing changes.
            Method m = c.getMethod("setAppCacheEnabled", boolean.class);
            m.invoke(webSettings, enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
