/*
 * Wraps the Crosswalk XWalkView engine: it builds configured views, keeps one lazily created
 * shared view for JavaScript and timers, and pushes proxy settings into the running engine.
 * createInstance sets up the Chromium command line once per process, then applies scroll, settings
 * and user-agent options. getInstance builds the shared view only on the main thread; elsewhere it
 * returns whatever is stored, which may be null. setProxy writes JVM proxy system properties, then
 * reflectively calls every receiver whose class name contains ProxyChangeListener so the engine
 * rereads them. The remaining helpers search a view tree for a TextureView or SurfaceView to
 * capture bitmaps or set opacity, or adjust viewport and cache settings.
 */
package com.pelnoro.shared.objects;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.pelnoro.media_unit.utils.UserAgentInterceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;

public class CrossWalkEx {
    /**
     * Shared view built by getInstance; it stays null until a main-thread call creates it.
     */
    private static XWalkView instance;

    /**
     * Cached user agent; getInstance fills it from the shared view, and getUserAgent falls back to
     * a fixed desktop string.
     */
    private static String userAgent;
    /**
     * Last proxy accepted by setProxy; it starts as PLProxy.INVALID and becomes null after
     * resetProxy succeeds.
     */
    private static PLProxy proxy = PLProxy.INVALID;

    private static final String TAG = CrossWalkEx.class.getCanonicalName();

    /**
     * Exceptions are swallowed, including the null shared view seen when the first call is off the
     * main thread, so the callback may never run.
     */
    public static void evaluateJavascript(String js, ValueCallback<String> callback) {
        try {
            CrossWalkEx.getInstance().evaluateJavascript(js, callback);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a throwaway view to clear the engine cache, including disk files, then destroys it;
     * the shared instance is left untouched.
     */
    public static void clearCache() {
        try {
            XWalkView instance = CrossWalkEx.createInstance(ContextEx.getInstance().getApplicationContext());
            if (instance != null) {
                instance.clearCache(true);
                instance.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static XWalkView createInstance(Context context) {
        try {
            String[] switches = new String[] {
                    "xwalk",
                    "--desktop",
                    "--allow-running-insecure-content",
                    "--disable-infobars",
                    "--enable-automation",
                    "--enable-experimental-web-platform-features",
                    "--enable-xwalk-experimental-features",
                    "--allow-running-insecure-content",
            };

            // CommandLine can be initialised only once per process, so later calls keep the
            // switches from the first call.
            if (!CommandLine.isInitialized()) {
                Log.d("CrossWalkEx", "Init switches");
                CommandLine.init(switches);
            }

            Log.d(TAG, "Creating instance");
            // The view is bound to the application context, not to the context passed in.
            XWalkView instance = new XWalkView(context.getApplicationContext());
            Log.d(TAG, "Created instance");

            instance.setHorizontalScrollBarEnabled(false);
            instance.setVerticalScrollBarEnabled(false);
            instance.setScrollbarFadingEnabled(false);
            instance.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            instance.setScrollBarSize(0);

            instance.getSettings().setSupportZoom(false);
            instance.getSettings().setBuiltInZoomControls(false);
            instance.getSettings().setJavaScriptEnabled(true);
            instance.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            instance.getSettings().setAllowUniversalAccessFromFileURLs(true);
            instance.getSettings().setAllowContentAccess(true);
            instance.getSettings().setAllowFileAccess(true);
            instance.getSettings().setDomStorageEnabled(true);
            instance.getSettings().setAllowFileAccess(true);
            instance.getSettings().setAllowContentAccess(true);
            instance.getSettings().setAllowFileAccessFromFileURLs(true);
            instance.getSettings().setAllowUniversalAccessFromFileURLs(true);
            instance.getSettings().setSupportQuirksMode(true);
            instance.setInitialScale(100);
            instance.getSettings().setMediaPlaybackRequiresUserGesture(true);
            // The user agent comes from UserAgentInterceptor here, not from getUserAgent.
            instance.setUserAgentString(UserAgentInterceptor.getUserAgent());
            instance.clearSslPreferences();

            return instance;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when construction or configuration threw; callers must check for null.
        return null;
    }

    /**
     * The fixed Linux desktop string is used only when nothing was captured yet; a successful
     * getInstance call fills userAgent first.
     */
    private static String getUserAgent() {
        if (StringUtils.isEmpty(userAgent)) {
            final String uaPc = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Crosswalk/23.53.589.4 Safari/537.36";
            userAgent = uaPc;
        }

        return userAgent;
    }

    public static String getDesktopUserAgent() {
        return WebViewEx.getDesktopUserAgent(getUserAgent());
    }

    /**
     * Creation happens only when the current thread is the main looper's thread. A failed creation
     * leaves instance null, so the next main-thread call tries again.
     */
    public static XWalkView getInstance() {
        if (instance == null) {
            try {
                if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                    instance = createInstance(ApplicationEx.getInstance().getApplicationContext());
                    if (instance != null) {
                        // A user agent cached earlier is kept rather than overwritten by the new
                        // view's.
                        if (StringUtils.isEmpty(userAgent)) {
                            userAgent = instance.getUserAgentString();
                        }

                        instance.getSettings().setJavaScriptEnabled(true);
                    }
                }
            }
            catch (Exception ignored) { }
        }
        return instance;
    }

    public static void resumeAllTimers() {
        // Unlike evaluateJavascript, this throws NullPointerException when the shared view cannot
        // be obtained.
        CrossWalkEx.getInstance().resumeTimers();
    }

    // Notifies registered ProxyChangeListener receivers through reflection
    @SuppressWarnings("unchecked")
    private static boolean sendProxyChangeAction() {
        // Walks Application.mLoadedApk to LoadedApk.mReceivers, a map of maps whose inner keys are
        // the registered receiver objects.
        Context ctx = ApplicationEx.getInstance().getApplicationContext();
        try {
            Field f = ClassEx.getField(Application.class.getCanonicalName(), "mLoadedApk");
            f.setAccessible(true);
            Object loadedApk = f.get(ctx);
            f = ClassEx.getDeclaredField("android.app.LoadedApk", "mReceivers");
            f.setAccessible(true);
            ArrayMap receivers = (ArrayMap) f.get(loadedApk);
            Object proxyReceiver = null;
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    // Each matching receiver gets onReceive with a PROXY_CHANGE intent, so it
                    // picks up the system properties that setProxy just wrote.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        proxyReceiver = rec;
                        Log.d(TAG, "Setting proxy notification sent");
                        onReceiveMethod.invoke(proxyReceiver, ctx, intent);
                    }
                }
            }

            // Returns true even when no matching receiver was found; only reflection or invocation
            // failures give false.
            Log.d(TAG, "Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean resetProxy() {
        return setProxy(null);
    }

    public static boolean setProxy(PLProxy proxy) {
        // All four host and port properties are cleared first, so a null proxy or a missing entry
        // leaves no stale value. The non-proxy lists cover 10.*, 192.168.* and 172.16.* through
        // 172.31.*.
        System.setProperty("http.proxyHost", "");
        System.setProperty("http.proxyPort", "");
        System.setProperty("https.proxyHost", "");
        System.setProperty("https.proxyPort", "");
        System.setProperty("http.nonProxyHosts", "10.*|192.168.*|172.16.*|172.17.*|172.18.*" +
                "|172.19.*|172.20.*|172.21.*|172.22.*|172.23.*|172.24.*|172.25.*|172.26.*" +
                "|172.27.*|172.28.*|172.29.*|172.30.*|172.31.*");
        System.setProperty("https.nonProxyHosts", "10.*|192.168.*|172.16.*|172.17.*|172.18.*" +
                "|172.19.*|172.20.*|172.21.*|172.22.*|172.23.*|172.24.*|172.25.*|172.26.*" +
                "|172.27.*|172.28.*|172.29.*|172.30.*|172.31.*");

        if (proxy != null && proxy.get(PLProxy.Setting.HTTP_HOST) != null) {
            Log.d(TAG, "Http host = " + proxy.get(PLProxy.Setting.HTTP_HOST));
            System.setProperty("http.proxyHost", proxy.get(PLProxy.Setting.HTTP_HOST));
        }

        // The port is written only when IntegerEx.valueOf gives a value above zero; for example,
        // "8080" sets http.proxyPort to 8080, while "0" leaves it empty.
        if (proxy != null && IntegerEx.valueOf(proxy.get(PLProxy.Setting.HTTP_PORT)) > 0) {
            Log.d(TAG, "Http port = " + proxy.get(PLProxy.Setting.HTTP_PORT));
            System.setProperty("http.proxyPort", "" + proxy.get(PLProxy.Setting.HTTP_PORT));
        }

        if (proxy != null && proxy.get(PLProxy.Setting.HTTPS_HOST) != null) {
            Log.d(TAG, "Https host = " + proxy.get(PLProxy.Setting.HTTPS_HOST));
            System.setProperty("https.proxyHost", proxy.get(PLProxy.Setting.HTTPS_HOST));
        }

        if (proxy != null && IntegerEx.valueOf(proxy.get(PLProxy.Setting.HTTPS_PORT)) > 0) {
            Log.d(TAG, "Https port = " + proxy.get(PLProxy.Setting.HTTPS_PORT));
            System.setProperty("https.proxyPort", "" + proxy.get(PLProxy.Setting.HTTPS_PORT));
        }

        // The system properties stay set even when notification fails; only the stored proxy field
        // waits for success.
        if (!sendProxyChangeAction()) {
            return false;
        }

        CrossWalkEx.proxy = proxy;
        return true;
    }

    /**
     * Uses the XWalk-filtered TextureView search. If getBitmap returns null, it falls back to the
     * drawing cache. OutOfMemoryError and other failures return null.
     */
    public static Bitmap getBitmap(XWalkView walkView) {
        try {
            TextureView textureView = getTextureView(walkView);
            if (textureView != null) {
                Bitmap bitmap = textureView.getBitmap();
                if (bitmap == null) {
                    textureView.setDrawingCacheEnabled(true);
                    textureView.buildDrawingCache();
                    Bitmap cache = textureView.getDrawingCache();
                    // Copies the cache bitmap before caching is switched off on the next line,
                    // which releases the view's own cache.
                    bitmap = cache != null ? Bitmap.createBitmap(cache) : null;
                    textureView.setDrawingCacheEnabled(false);
                }
                return bitmap;
            }
        }
        catch (OutOfMemoryError e) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Depth-first search in ViewEx.getChildren order that returns the first TextureView at any
     * depth, or null when there is none.
     */
    public static TextureView getTextureView(ViewGroup container) {
        if (container == null) {
            return null;
        }

        List<View> children = ViewEx.getChildren(container);
        for (View child : children) {
            if (child instanceof TextureView) {
                return (TextureView)child;
            }
            else if (child instanceof ViewGroup) {
                TextureView textureView = getTextureView((ViewGroup) child);
                if (textureView != null) {
                    return textureView;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first search as getTextureView, returning the first SurfaceView found.
     */
    public static SurfaceView getSurfaceView(ViewGroup container) {
        if (container == null) {
            return null;
        }

        List<View> children = ViewEx.getChildren(container);
        for (View child : children) {
            if (child instanceof SurfaceView) {
                return (SurfaceView)child;
            }
            else if (child instanceof ViewGroup) {
                SurfaceView surfaceView = getSurfaceView((ViewGroup) child);
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
        }

        return null;
    }

    /**
     * Unlike the public search, this accepts a TextureView only when its parent's class name
     * contains "XWalk"; other TextureViews are skipped and the search goes on.
     */
    private static TextureView findTextureView(ViewGroup group) {
        int childCount = group.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);

            if (child instanceof TextureView) {
                if (child.getParent().getClass().toString().contains("XWalk")) {
                    return (TextureView) child;
                }
            }
            else if (child instanceof ViewGroup) {
                TextureView textureView = findTextureView((ViewGroup)child);
                if (textureView != null) {
                    return textureView;
                }
            }
        }

        return null;
    }

    /**
     * When called with an XWalkView, Java picks this more specific overload over the public
     * ViewGroup one, so getBitmap and setOpaque use the XWalk-filtered search.
     */
    private static TextureView getTextureView(XWalkView walkView) {
        if (walkView == null) {
            return null;
        }
        else {
            return findTextureView(walkView);
        }
    }

    /**
     * Does nothing when no matching TextureView exists.
     */
    public static void setOpaque(XWalkView walkView, boolean opaque) {
        TextureView textureView = getTextureView(walkView);
        if (textureView != null) {
            textureView.setOpaque(opaque);
        }
    }

    /**
     * desktopMode only switches the wide viewport and overview loading. Zoom stays off, and text
     * zoom and initial scale stay at 100 in either mode.
     */
    public static void setDesktopMode(XWalkView walkView, boolean desktopMode, SizeEx videoSize) {
        if (walkView == null) {
            return;
        }

        XWalkSettings settings = walkView.getSettings();
        settings.setUserAgentString(UserAgentInterceptor.getUserAgent());

        settings.setUseWideViewPort(desktopMode);
        settings.setLoadWithOverviewMode(desktopMode);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        settings.setInitialPageScale(100);
    }

    /**
     * true keeps the default cache behaviour, and false bypasses the cache with LOAD_NO_CACHE; a
     * null view is ignored.
     */
    public static void setCachedMode(XWalkView walkView, boolean cachedMode) {
        Log.d(TAG, "setCachedMode " + cachedMode);

        if (walkView != null) {
            if (cachedMode) {
                walkView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            else {
                walkView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        }
    }
}
