/*
 * Hosts a Crosswalk XWalkView taken from a shared, size-keyed pool and routes page and resource
 * loads through the app's own HTTP layer. prepare() first runs the one-time global setup in
 * prepareCommon, which covers debugging, rendering preferences and proxy listeners. It then
 * acquires a view for the current size, installs the resource and UI clients, resets any leftover
 * transforms and adds the view as a child. The loadControlUrl3 overrides hand either a URL or an
 * already fetched HttpResponse to Crosswalk. ResourceClient intercepts each request and fetches it
 * through WebRequest, and onLoadFinished replays JavaScript queued during loading. onDestroy and
 * reacquire give the view back to the pool, which parks it on the placeholder view and re-queues
 * it by size after a delay.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.interfaces.SurfaceTextureListenerSimple;
import com.pelnoro.media_unit.objects.AsyncXWalkWebResourceResponse;
import com.pelnoro.media_unit.objects.HtmlCropData;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.WebConsoleMessage;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLWebLog;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.media_unit.utils.web.WebCors;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.CrossWalkEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.TextureViewEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;
import com.pelnoro.shared.objects.web.HttpMethodConstants;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.HttpType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class PLWebViewXWalk extends PLWebView {
    /**
     * Starting value that retries is reset to each time prepare or reload runs.
     */
    private static final int RETRIES = 3;
    public static final String TAG = PLWebViewXWalk.class.getSimpleName();
    /**
     * Static, so every PLWebViewXWalk draws from and returns to the same set of XWalkView
     * instances.
     */
    public static XWalkViewPool pool = new XWalkViewPool();
    /**
     * Stays null until prepare acquires a view, and becomes null again after onDestroy or
     * reacquire. This is why nearly every method checks it before use.
     */
    protected XWalkView mXWalkView;
    private int retries = RETRIES;
    private ResourceClient resourceClient;
    /**
     * Cached decision: null means not computed yet. Once it is set, later changes to the saved
     * sync data have no effect for the rest of the process.
     */
    private static Boolean _isTextureViewSuggested;
    /**
     * Guards prepareCommon so its preferences and listener registrations happen at most once per
     * process.
     */
    private static boolean isPreparedCommon;
    /**
     * Listener that was on the view's TextureView before prepare replaced it. onDestroy puts it
     * back before the view goes to the pool.
     */
    private TextureView.SurfaceTextureListener oldSurfaceTextureListener;

    public PLWebViewXWalk(Context context) {
        super(context);
        setMeasureAllChildren(true);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the pooled child in step with this host, because the pool itself marks released
        // views INVISIBLE.
        if (mXWalkView != null)
            mXWalkView.setVisibility(visibility);
    }

    @Override
    public Bitmap getBitmap() {
        return CrossWalkEx.getBitmap(mXWalkView);
    }

    public static void reloadDebugging() {
        boolean cdbEnabled = PLConfig.isCdbEnabled();
        // An experimental option named "cdb" in the current response overrides the configured flag
        // when it is present. Otherwise PLConfig's value decides remote debugging.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("cdb")
                ? PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("cdb") : cdbEnabled);
    }

    public static boolean isTextureViewSuggested() {
        // The software-rendering suggestion always wins and yields false. Otherwise the last saved
        // sync data decides, and with no saved data the default is true.
        if (_isTextureViewSuggested == null) {
            if (PLWebView.isSoftwareAcceleratedSuggested()) {
                _isTextureViewSuggested = false;
            } else {
                PLResponse lastSavedData = PLSyncJob.getLastSavedData();
                if (lastSavedData != null)
                    _isTextureViewSuggested = lastSavedData.isTextureViewSuggestedForWebViews();
                else
                    _isTextureViewSuggested = true;
            }
        }
        return _isTextureViewSuggested;
    }

    public static void prepareCommon() {
        // The flag is set before the try block, so a failure while setting preferences is never
        // retried and the listeners below are still registered only once.
        if (isPreparedCommon) return;
        isPreparedCommon = true;
        // Exceptions from the preference calls are swallowed so that proxy setup below still runs.
        try {
            reloadDebugging();

            if (!PLWebView.isSoftwareAcceleratedSuggested()) {
                // Texture-backed (animatable) rendering is only requested when hardware rendering
                // is in use.
                XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, isTextureViewSuggested());
            }
            // Pages may not open new windows or popups.
            XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, false);
            XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
        } catch (Exception e) {

        }

        // On a proxy change, the proxy is reapplied globally and every host that currently holds a
        // view is told it is online again.
        PLProxy.getInstance().OnChangedListenersOnUI.add(changed -> {
            reloadProxy();
            reloadConnection();
        });

        // Each newly created pooled instance gets the proxy reapplied, but only when a proxy is
        // configured.
        pool.OnPoolListeners.add(view -> {
            if (!PLProxy.getInstance().isEmpty())
                reloadProxy();
        });

        reloadProxy();
    }

    private static Runnable prepareCommon = PLWebViewXWalk::prepareCommon;

    @Override
    public void prepare() {
        // Global setup runs before acquisition, so preferences are in place before the first
        // XWalkView is created.
        prepareCommon();

        // Calling this again while a view is held does nothing; reacquire clears the field first
        // so that a fresh view is taken.
        if (mXWalkView != null)
            return;
        // The pool matches views by size, so size must already be set here; acquire reads size.w
        // and size.h.
        mXWalkView = pool.acquire(getContext(), size);

        // If the pool cannot create an instance, the host stays empty and every null-checked
        // method becomes a no-op.
        if (mXWalkView == null) return;

        mXWalkView.setResourceClient(new ResourceClient(mXWalkView));

        vwWebControl = mXWalkView;
        if (PLWebView.isSoftwareAcceleratedSuggested()) {
            mXWalkView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            PLLog.w("Rendering web view in software mode.");
        } else {
            mXWalkView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // Frame updates are forwarded to onWebViewListener. The replaced listener is kept so
        // onDestroy can restore it.
        if (isTextureViewSuggested()) {
            oldSurfaceTextureListener = TextureViewEx.replaceSurfaceTextureListener(CrossWalkEx.getTextureView(mXWalkView), new SurfaceTextureListenerSimple() {
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    super.onSurfaceTextureUpdated(surface);
                    if (onWebViewListener != null)
                        onWebViewListener.onSurfaceTextureUpdated(surface);
                }
            });
        }

        // Applied now and again around every page start (see UIClient), because the background
        // depends on the rendering mode.
        reloadTransparency();

        // This client has no origin. loadControlUrl3 swaps in a client that carries the page
        // origin for each load.
        resourceClient = new ResourceClient(mXWalkView);

        mXWalkView.setResourceClient(resourceClient);

        mXWalkView.setUIClient(new UIClient(mXWalkView));

        // The long press is consumed and long clicks are disabled, so no context or selection
        // behaviour reaches the page.
        mXWalkView.setOnLongClickListener(view -> {
            return true;
        });
        mXWalkView.setLongClickable(false);

        // A reused view may still carry the scale, pivot or animation left by its previous host,
        // so these are reset to neutral.
        mXWalkView.setScaleX(1);
        mXWalkView.setScaleY(1);

        mXWalkView.setPivotX(0);
        mXWalkView.setPivotY(0);
        mXWalkView.clearAnimation();

        if (vwCropContainer != null)
            vwCropContainer.clearAnimation();

        // Release marks a view INVISIBLE, so a reused one must be made visible again.
        mXWalkView.setVisibility(VISIBLE);

        // Pooled views sit inside the placeholder view, and a view must leave its old parent
        // before addView. When there is no parent, the resulting exception is ignored.
        try {
            ((ViewGroup) mXWalkView.getParent()).removeView(mXWalkView);
        } catch (Exception e) {
        }

        addView(mXWalkView, size.w, size.h);

        ViewEx.setLayoutSize(mXWalkView, size);

        prepareCrop();

        // Each newly prepared view starts with the full retry count.
        retries = RETRIES;
    }

    private void reloadTransparency() {
        // Software mode gets an opaque white background; hardware mode keeps the view transparent
        // so content behind it can show.
        if (isSoftwareAcceleratedSuggested()) {
            mXWalkView.setBackgroundColor(Color.WHITE);
           CrossWalkEx.setOpaque(mXWalkView, true);

        } else {
            mXWalkView.setBackgroundColor(Color.TRANSPARENT);
            CrossWalkEx.setOpaque(mXWalkView, false);
        }
    }

    private static void reloadProxy() {
        // The proxy is a Crosswalk-wide setting, so this method is static and acts on all views at
        // once.
        CrossWalkEx.setProxy(PLProxy.getInstance());
    }

    private static void reloadConnection() {
        // Iterates over a copy of the used set. For each acquired view it finds the enclosing
        // PLWebView and calls onOnline(true) on it; views with no such ancestor are skipped.
        for (XWalkView item : pool.acquiredInstances()) {
            PLWebView webViewItem = ViewEx.getParentOfClass(item.getParent(), PLWebView.class);
            if (webViewItem != null) {
                webViewItem.onOnline(true);
            }
        }
    }

    /**
     * Serialises to a JSON array of {selectorText, attribute, value} objects, and that array is
     * inlined as a JavaScript literal. It returns null if JSON building fails.
     */
    private static class CssReplacements extends ArrayList<CssReplacement> {
        @Override
        public String toString() {
            try {
                JSONArray arr = new JSONArray();
                JSONObject item;

                for (CssReplacement cssReplacement : this) {
                    item = new JSONObject();
                    item.put("selectorText", cssReplacement.selectorText);
                    item.put("attribute", cssReplacement.attribute);
                    item.put("value", cssReplacement.value);
                    arr.put(item);
                }

                return arr.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static class CssReplacement {
        public String selectorText;
        public String attribute;
        public String value;

        CssReplacement(String selectorText, String attribute, String value) {
            this.selectorText = selectorText;
            this.attribute = attribute;
            this.value = value;
        }
    }

    private CssReplacements getCssReplacements(String url) {
        // Rules are returned only for URLs that start with one fixed dashboard prefix. Both rules
        // make the same selectors' background and top border transparent; any other URL, or an
        // empty one, gets null and no injection.
        if (!StringUtils.isEmpty(url) && url.startsWith("https://dash.parsely.com/")) {
            CssReplacements replacements = new CssReplacements();
            replacements.add(new CssReplacement("html.mobile .post-row .content-row-content, html.mobile .video-row .content-row-content", "backgroundColor", "transparent"));
            replacements.add(new CssReplacement("html.mobile .post-row .content-row-content, html.mobile .video-row .content-row-content", "borderTop", "transparent"));
            return replacements;
        }
        return null;
    }

    public void replaceCssRules(CssReplacements cssReplacements) {
        // Wraps the asset script and the call in an immediately invoked function. Going through
        // evaluateJavascript means the call waits in the queue while a page is still loading.
        evaluateJavascript(String.format("(function() { %s \n replaceCssRules(%s); })();", AssetsEx.getString("jsinjections/replaceCssRules.js"), cssReplacements.toString()), null);
    }

    public static boolean isSupported() {
        // Crosswalk counts as supported only when it is the default web view class chosen by
        // PLItemViewWeb.
        return PLItemViewWeb.getDefaultWebViewClass() == PLWebViewXWalk.class;
    }

    @Override
    protected Object getControl() {
        return null;
    }

    protected void loadUrl(String url, String originalUrl, boolean reload) {
        // A user gesture is required unless media playback is allowed globally or for this URL.
        // For example, with both checks false the setting becomes true.
        if (mXWalkView != null)
            mXWalkView.getSettings().setMediaPlaybackRequiresUserGesture(!isMediaPlaybackAllowed() && !isMediaPlaybackAllowed(url));
        Log.d(TAG, String.format("loadUrl for instance %d with url %s with size %dx%d", pool.getInstanceId(mXWalkView), url, size.w, size.h));
        super.loadUrl(url, originalUrl);
        // Desktop mode is forced on with the current viewport on every load.
        CrossWalkEx.setDesktopMode(mXWalkView, true, viewport);
        // Any pending load timeout is cancelled; loadControlUrl(HttpResponse) arms a new one.
        removeCallbacks(onLoadTimeout);
        loadControlUrl(url);
    }

    @Override
    public void setCachedMode(boolean cachedMode) {
        // The network-only and network-first strategies always turn cached mode off, whatever
        // value is passed in.
        if (cacheStrategy == WebCacheStrategyConstants.NETWORK_ONLY || cacheStrategy == WebCacheStrategyConstants.NETWORK_FIRST)
            cachedMode = false;
        Log.d(TAG, "set cached mode " + cachedMode);
        if (mXWalkView != null)
            CrossWalkEx.setCachedMode(mXWalkView, cachedMode);
    }

    @Override
    protected void loadControlUrl3(String url) {
        if (mXWalkView != null) {
            // A new client carrying this URL as its origin, so that CORS headers and bypass checks
            // in interception use the page's origin.
            ResourceClient client = new ResourceClient(mXWalkView, url);
            mXWalkView.setResourceClient(client);
            mXWalkView.loadUrl(getRequestUrl(url));
        }
    }

    @Override
    protected void loadControlUrl(HttpResponse response) {
        Log.d(TAG, "loadControlUrl : response");
        // The timer is restarted on each response, but no new timer is armed once isWebTimeout has
        // been set.
        removeCallbacks(onLoadTimeout);
        if (!isWebTimeout)
            postDelayed(onLoadTimeout, TIMEOUT_LOAD);
        loadControlUrl1(response);
    }

    @Override
    protected void loadControlUrl3(HttpResponse response) {
        if (mXWalkView != null && response != null) {
            try {
                // Cached mode is set from the bypass rule for this URL before loading starts.
                CrossWalkEx.setCachedMode(mXWalkView, isBypassingCache(response.url));
                Log.d(TAG, "Loading response url " + response.url);
                ResourceClient client = new ResourceClient(mXWalkView, response.url);
                mXWalkView.setResourceClient(client);
                // An SSL handshake error, a 307, a 302 or a 200 with a "binary" charset is loaded
                // by URL so that Crosswalk fetches it itself. Any other non-200 status becomes a
                // load error, for example 404 gives "http::STATUS_404". A text 200 is loaded from
                // the body already fetched, with the URL as the base.
                if (response.statusCode == HttpResponse.HTTP_ERROR_SSL_HANDSHAKE) {
                    Log.d(TAG, String.format("SSL error, bypass cache on loading %s", response.url));
                    mXWalkView.loadUrl(getRequestUrl(response.url));
                } else if (response.statusCode == 307)
                    mXWalkView.loadUrl(getRequestUrl(response.url));
                else if (response.statusCode == 302)
                    mXWalkView.loadUrl(getRequestUrl(response.url));
                else if (response.statusCode != 200)
                    onLoadError(response.statusCode, String.format(Locale.ENGLISH, "http::STATUS_%d", response.statusCode), response.url);
                else if ("binary".equalsIgnoreCase(response.getCharSet()))
                    mXWalkView.loadUrl(getRequestUrl(response.url));
                else
                    mXWalkView.loadDataWithBaseURL(getRequestUrl(response.url), response.getData(), response.getMimeType(), response.getEncoding(), null);
            } catch (Exception e) {
                // Failures are only printed, and the listener below is still notified.
                e.printStackTrace();
            }
        }
        // onLoadInit fires even when no view or no response was available.
        if (onWebViewListener != null)
            onWebViewListener.onLoadInit(this, url);
    }

    @Override
    public void loadUrl(String url, String originalUrl) {
        loadUrl(url, originalUrl, false);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // A non-null queue means a load is in progress: reload creates it and onLoadFinished
        // drains it, so scripts run in order after the page loads. With no queue and no view, the
        // script is dropped.
        if (javascriptQueue != null)
            javascriptQueue.add(new JavascriptCommand(script, resultCallback));
        else if (mXWalkView != null)
            mXWalkView.evaluateJavascript(script, resultCallback);
    }

    @Override
    protected void addJavascriptInterface(Object object, String name) {
        if (mXWalkView != null)
            mXWalkView.addJavascriptInterface(object, name);
    }

    @Override
    protected void removeJavascriptInterface(String name) {
        if (mXWalkView != null)
            mXWalkView.removeJavascriptInterface(name);
    }

    @Override
    protected void reload() {
        // Reloading is skipped entirely while the web view is preloading.
        if (isWebPreloading()) return;

        if (mXWalkView != null) {
            // A fresh queue makes scripts issued during the reload wait for onLoadFinished. The
            // error, timeout and retry state is also reset before the URL is loaded again.
            javascriptQueue = new ArrayList<>();
            retries = RETRIES;
            isWebError = false;
            isWebTimeout = false;
            loadUrl(url, realUrl, true);
        }
    }

    @Override
    protected void reacquire() {
        // The current view goes back to the pool and prepare takes another one. A released view
        // only rejoins its queue after a delay, so the one just released is not handed straight
        // back.
        pool.release(mXWalkView);
        mXWalkView = null;
        prepare();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Static hosts keep their view and never return it to the pool.
        if (isStatic) return;
        if (mXWalkView != null) {
            // The field is cleared before release, so callbacks that arrive later, such as
            // onLoadFinished, see null and return early.
            XWalkView xWalkView = this.mXWalkView;
            this.mXWalkView = null;
            if (oldSurfaceTextureListener != null) {
                // Restored first so the next owner's frame updates no longer reach this host's
                // listener.
                TextureViewEx.revertSurfaceTextureListener(CrossWalkEx.getTextureView(xWalkView), oldSurfaceTextureListener);
                oldSurfaceTextureListener = null;
            }
            removeCallbacks(onLoadTimeout);
            pool.release(xWalkView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size != null) {
            // The measured size follows the configured size and ignores the parent's measure
            // specs; with no size set, super's result is kept.
            setMeasuredDimension(size.w, size.h);
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void loadData(String html) {
        if (mXWalkView != null)
            mXWalkView.load(null, html);
    }

    @Override
    public void setDesktopMode(boolean desktopMode) {
        super.setDesktopMode(desktopMode);
        CrossWalkEx.setDesktopMode((XWalkView) getControl(), desktopMode, viewport);
    }

    public static void setSoftwareRendering(boolean softwareRendering) {
        // Affects every instance the pool has created, whether used, pending or queued.
        pool.setSoftwareRendering(softwareRendering);
    }

    @Override
    public void setSize(SizeEx size) {
        super.setSize(size);
        if (size != null) {
            if (mXWalkView != null) {
                // Relies on layout params already existing, which the addView call in prepare
                // provides.
                ViewGroup.LayoutParams lp = mXWalkView.getLayoutParams();
                lp.width = size.w;
                lp.height = size.h;
                mXWalkView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        super.setMediaPlaybackRequiresUserGesture(require);

        if (mXWalkView != null)
            mXWalkView.getSettings().setMediaPlaybackRequiresUserGesture(require);
    }

    /**
     * Reuses XWalkViews keyed by size. allInstances holds each view ever created, usedInstances
     * holds views currently acquired, pendingInstances holds released views waiting out the delay,
     * and queue holds views ready for reuse per size.
     */
    public static class XWalkViewPool {
        private static final int TIMEOUT_UNLOAD = 1000;
        private static final int MAXCOUNT = 0;

        private final String TAG = PLWebViewXWalk.XWalkViewPool.class.getSimpleName();
        private final Set<XWalkView> allInstances = new HashSet<>();
        private final Set<XWalkView> usedInstances = new HashSet<>();
        private final Set<XWalkView> pendingInstances = new HashSet<>();
        /**
         * Lookups only match when SizeEx keys compare equal under equals and hashCode.
         */
        private final Map<SizeEx, Queue<XWalkView>> queue = new HashMap<>();
        private boolean softwareRendering = false;
        /**
         * Notified once for each newly created instance, before that instance joins allInstances.
         */
        OnPoolListeners OnPoolListeners = new OnPoolListeners();

        public XWalkViewPool() {

        }

        public static class Statistics {
            public int allCount;
            public int usedCount;
            public int queueCount;
            public int pendingCount;

            public Map<String, String> toMap() {
                Map<String, String> map = new HashMap<>();
                map.put("allCount", String.valueOf(allCount));
                map.put("usedCount", String.valueOf(usedCount));
                map.put("queueCount", String.valueOf(queueCount));
                map.put("pendingCount", String.valueOf(pendingCount));
                return map;
            }
        }

        public Statistics getStatistics() {
            Statistics statistics = new Statistics();
            statistics.allCount = ListsEx.size(allInstances);
            statistics.usedCount = ListsEx.size(usedInstances);
            statistics.pendingCount = ListsEx.size(pendingInstances);
            // Adds up the lengths of every per-size queue; for example, queues of 2 and 1 give a
            // queueCount of 3.
            statistics.queueCount = ListsEx.sum(ListsEx.<Queue<XWalkView>, Integer>transform(queue.values(), ListsEx::size));
            return statistics;
        }

        List<XWalkView> acquiredInstances() {
            // Returns a copy, so callers can iterate over it while the pool changes.
            return new ArrayList<>(usedInstances);
        }

        /**
         * Returns the head of the queue for exactly this size, or null when there is no queue or
         * it is empty. Exceptions also yield null.
         */
        private XWalkView poll(SizeEx size) {
            try {
                if (queue != null) {
                    Queue<XWalkView> q = queue.get(size);
                    if (q != null)
                        return q.poll();
                }
            } catch (
                    Exception e) {
            }
            return null;
        }

        public XWalkView acquire(Context context, SizeEx size) {
            // Reuse comes first; a new instance is created only when no queued view of this size
            // exists.
            XWalkView result = poll(size);
            if (result == null) {
                result = CrossWalkEx.createInstance(context);
                if (result == null)
                    Log.w(TAG, "No crosswalk instance created");
                // A new instance is first attached to the placeholder view at the requested size.
                // If creation failed, addView throws and the exception is swallowed.
                try {
                    PLPlaceholderView placeholderView = PLPlaceholderView.getInstance();
                    if (placeholderView != null) {
                        placeholderView.setVisibility(View.VISIBLE);
                        placeholderView.addView(result, size.w, size.h);
                    }
                } catch (Exception e) {
                }
                if (result != null) {
                    Log.d(TAG, "keyboard support = " + PLWebView.isKeyboardSupported());
                    result.setFocusable(PLWebView.isKeyboardSupported());
                    result.setFocusableInTouchMode(PLWebView.isKeyboardSupported());
                    // The size tag lets release return the view to the right queue. Ids are the
                    // creation count plus one, so the third view created gets id 3.
                    result.setTag(R.id.XWALKVIEW_SIZE, size);
                    result.setTag(R.id.XWALKVIEW_INSTANCEID, allInstances.size() + 1);

                    OnPoolListeners.onNewInstance(result);

                    allInstances.add(result);

                    Log.d(TAG, String.format("Creating new instance %d with size %dx%d", getInstanceId(result), size.w, size.h));
                }
            } else {
                Log.d(TAG, String.format("Reused instance %d with size %dx%d", getInstanceId(result), size.w, size.h));
            }
            if (result != null) {
                // Applied to reused views too, because release resets the layer type to NONE.
                reloadLayerType(result);
                usedInstances.add(result);
            }
            return result;
        }

        public void setSoftwareRendering(boolean softwareRendering) {
            this.softwareRendering = softwareRendering;
            // Every instance ever created is updated, and a failure on one view does not stop the
            // others.
            for (XWalkView item : allInstances) {
                try {
                    reloadLayerType(item);
                } catch (Exception e) {

                }
            }
        }

        public boolean isSoftwareRendering() {
            // Software rendering applies when it is set explicitly or when PLWebView suggests it.
            if (this.softwareRendering)
                return true;
            if (PLWebView.isSoftwareAcceleratedSuggested())
                return true;
            return false;
        }

        private void reloadLayerType(XWalkView view) {
            view.setLayerType(isSoftwareRendering() ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
        }

        public void release(XWalkView view) {
            // Releasing null is a no-op.
            if (view == null) return;
            Log.d(TAG, String.format("Released instance %d", getInstanceId(view)));
            // Parked views get clients that refuse auth, certificates, SSL errors and dialogs, so
            // they no longer call back into the old host.
            view.setResourceClient(new EmptyResourceClient(view));
            view.setUIClient(new SilentUIClient(view));
            view.setVisibility(View.INVISIBLE);
            try {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Exception e) {

            }
            try {
                // The page is replaced with a blank one and the cache cleared, so the parked view
                // stops doing work for its old content.
                view.loadUrl("about:blank", null);
                view.clearCache(false);
            } catch (Exception e) {

            }
            // The view is detached from its host and parked in the placeholder at its tagged size.
            // Each step may fail on its own without stopping the next.
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Exception e) {

            }
            try {
                PLPlaceholderView placeholderView = PLPlaceholderView.getInstance();
                if (placeholderView != null) {
                    SizeEx size = (SizeEx) view.getTag(R.id.XWALKVIEW_SIZE);
                    placeholderView.addView(view, size.w, size.h);
                }
            } catch (Exception e) {

            }
            // The view moves from used to pending, then after 5000 ms on the UI thread it leaves
            // pending and joins its size queue. Only from that point can acquire reuse it.
            usedInstances.remove(view);
            pendingInstances.add(view);
            // Return the view to the queue for its size after a delay
            ThreadEx.runOnUIThread(() -> {
                pendingInstances.remove(view);
                SizeEx size = (SizeEx) view.getTag(R.id.XWALKVIEW_SIZE);
                Queue<XWalkView> q = queue.get(size);
                // The queue for a size is created the first time a view of that size comes back.
                if (q == null) {
                    q = new LinkedList<XWalkView>();
                    queue.put(size, q);
                }
                q.add(view);
            }, 5000L);
        }

        public int getInstanceId(XWalkView view) {
            // Null gives 0; real ids start at 1. A view that did not come from acquire has no id
            // tag, and the cast would fail.
            if (view == null) return 0;
            return (int) view.getTag(R.id.XWALKVIEW_INSTANCEID);
        }

        public interface OnPoolListener {
            void onNewInstance(XWalkView instance);
        }

        /**
         * Fans each event out to every registered listener. Because it is a HashSet, call order is
         * unspecified and the same listener is registered only once.
         */
        public static class OnPoolListeners extends HashSet<OnPoolListener> implements OnPoolListener {
            public void onNewInstance(XWalkView instance) {
                for (OnPoolListener listener : this) {
                    listener.onNewInstance(instance);
                }
            }
        }
    }

    /**
     * As an inner class it reads the host's url, viewport, cache and SSL settings. origin feeds
     * CORS headers and bypass checks, and originalCharSet remembers the first charset seen so that
     * later requests send it.
     */
    public class ResourceClient extends XWalkResourceClient {
        public String origin;
        public String originalCharSet;

        private ResourceClient(XWalkView view) {
            super(view);
        }

        private ResourceClient(XWalkView view, String origin) {
            this(view);
            this.origin = origin;
        }

        @Override
        public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
            Log.d(TAG, "onReceivedClientCertRequest");
            // Client certificate requests are always declined.
            request.ignore();
        }

        @Override
        public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
            Log.d("XWalk", "onReceivedHttpAuthRequest : " + host + " " + realm);
            // Credentials are offered only on the first attempt: from the host's page URL,
            // otherwise from the crop data. A repeat challenge, or no credentials at all, cancels.
            if (!handler.isFirstAttempt()) {
                handler.cancel();
            } else {
                StringEx.UriAuth auth = StringEx.getUrlAuth(url);
                if (auth == null) {
                    auth = HtmlCropData.getAuth(webcropData);
                }
                if (auth != null) {
                    handler.proceed(auth.name, auth.password);
                } else {
                    handler.cancel();
                }
            }
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            try {
                SslCertificate.DName cert = error.getCertificate().getIssuedBy();
                Log.d(TAG, "onReceivedSslError : " + cert.toString());
            } catch (Exception e) {

            }
            // Whether to proceed past an SSL error follows the host setting. Failing to log the
            // certificate does not stop the decision.
            callback.onReceiveValue(isWebSslErrorIgnored());
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            // The failing URL is normalised and only errors for the page's own URL count, so
            // subresource failures are ignored here.
            failingUrl = StringEx.getUrlString(failingUrl);
            Log.d(TAG, String.format("onReceivedLoadError : %s : %s", failingUrl, description));
            if (!failingUrl.equalsIgnoreCase(url))
                return;
            removeCallbacks(onLoadTimeout);
            // An insecure-response error is passed to the listener first; if the listener reports
            // it handled it, no load error is raised.
            if ("net::ERR_INSECURE_RESPONSE".equals(description) && onWebViewListener != null && onWebViewListener.onReceivedSslError())
                return;

            onLoadError(errorCode, description, failingUrl);
        }

        /**
         * Mirrors the intercepted request into a WebRequest with FAST_WEB timeouts and any
         * configured Cache-Control header. Returning null lets Crosswalk load the resource itself.
         */
        private XWalkWebResourceResponse get(XWalkView view, String method, String url, Map<String, String> requestHeaders, boolean isMainFrame, String postData) {
            try {
                Log.d(TAG, "getResource at " + url);
                WebRequest request = new WebRequest();
                request.ignoreSslErrors = isWebSslErrorIgnored();
                request.request.ignoreSslErrors = isWebSslErrorIgnored();
                request.request.url = url;
                request.request.timeouts = HttpType.FAST_WEB;
                request.request.method = HttpMethodConstants.get(method);
                request.request.originalCharSet = originalCharSet;
                request.request.payload = postData;
                request.request.headers = requestHeaders;
                // The viewport is injected only into main-frame requests, and only when load-time
                // injection is enabled.
                if (isInjectViewportAtLoadTime == true && isMainFrame)
                    request.viewportSize = viewport;
                if (!StringUtils.isEmpty(cacheControl)) {
                    if (request.request.headers == null)
                        request.request.headers = new TreeMap<>();
                    request.request.headers.put("Cache-Control", cacheControl);
                }

                // Requests the default handling manages are left to Crosswalk.
                if (isResponseDefaultManaged(request)) return null;

                // Async-capable requests return a streaming response at once; otherwise the
                // response is fetched now and converted.
                if (PLWebView.isAsyncWebSupported(request)) {
                    return createWebResourceResponse(request);
                } else {
                    HttpResponse response = getResponse(request);
                    if (response != null) {
                        // The first non-empty charset seen is kept for the life of this client.
                        if (StringEx.isEmpty(originalCharSet) && !StringEx.isEmpty(response.getCharSet())) {
                            originalCharSet = response.getCharSet();
                        }
                        return createWebResourceResponse(request, response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private XWalkWebResourceResponse createWebResourceResponse(WebRequest webRequest) {
            return new AsyncXWalkWebResourceResponse(webRequest, PLWebViewXWalk.this, this, null, origin);
        }

        private XWalkWebResourceResponse createWebResourceResponse(WebRequest webRequest, HttpResponse response) {
            // PDF responses are replaced with an empty response for the same URL.
            if (!isSupported(response.getMimeType())) {
                response = HttpResponse.createEmptyResponse(webRequest.request.url);
            }
            return createXWalkWebResourceResponse(
                    response.getMimeType(),
                    StringUtils.lowerCase(response.getEncoding()),
                    response.getInputStream(), response.statusCode,
                    response.getReasonPhrase(),
                    WebCors.getHeaders(webRequest.request, response, origin)
            );
        }

        private boolean isSupported(String mimeType) {
            try {
                if (MimeTypeConstants.get(mimeType) == MimeTypeConstants.PDF) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            try {
                Log.d(TAG, "shouldInterceptLoadRequest at " + request.getUrl());
                // If the whole origin bypasses the cache, Crosswalk handles every request; a
                // per-request bypass falls back to the default handling.
                if (PLWebView.isBypassingCache(origin))
                    return null;
                if (PLWebView.isBypassingCache(request, origin)) {
                    return super.shouldInterceptLoadRequest(view, request);
                }

                // No request body is available here, so the payload is null even for methods that
                // carry one.
                XWalkWebResourceResponse result = get(view, request.getMethod(), StringEx.getUrlString(request.getUrl()), request.getRequestHeaders(), request.isForMainFrame(), null);
                Log.d(TAG, "shouldInterceptLoadRequest at " + request.getUrl() + ", data returned = " + (result != null));
                if (result != null)
                    return result;
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return super.shouldInterceptLoadRequest(view, request);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            // If the host has already given up its view, the callback is ignored.
            url = StringEx.getUrlString(url);
            if (mXWalkView == null) return;

            removeCallbacks(onLoadTimeout);

            super.onLoadFinished(view, url);

            PLWebViewXWalk.this.isWebLoaded = true;
            ThreadEx.removeCallbacks(onLoadTimeout);
            // The field is cleared before replaying, so that evaluateJavascript sends each script
            // straight to the view instead of queuing it again.
            if (javascriptQueue != null) {
                List<JavascriptCommand> queue = javascriptQueue;
                javascriptQueue = null;
                for (JavascriptCommand item : queue) {
                    evaluateJavascript(item.script, item.callback);
                }
            }
            if (onWebViewListener != null)
                onWebViewListener.onLoadFinished(PLWebViewXWalk.this, url);

            // CSS rules are applied after listeners are notified, and only for URLs that match the
            // fixed prefix.
            CssReplacements cssRules = getCssReplacements(url);
            if (cssRules != null) {
                replaceCssRules(cssRules);
            }
        }
    }

    /**
     * Installed on parked views: auth is cancelled, certificates are ignored and SSL errors are
     * always rejected.
     */
    private static class EmptyResourceClient extends XWalkResourceClient {
        EmptyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
            handler.cancel();
        }

        @Override
        public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
            try {
                request.ignore();
            } catch (Exception e) {

            }
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            try {
                callback.onReceiveValue(false);
            } catch (Exception e) {

            }
        }
    }

    /**
     * JavaScript modal dialogs are cancelled and only logged, focus requests are only logged, and
     * key events are never overridden, so they reach the page.
     */
    private static class SilentUIClient extends XWalkUIClient {
        SilentUIClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type,
                                               String url, String message, String defaultValue, XWalkJavascriptResult result) {
            Log.i(PLWebViewXWalk.TAG, String.format("Tried to show javascript modal dialog with message %s", message));
            result.cancel();
            return false;
        }

        @Override
        public void onRequestFocus(XWalkView view) {
            Log.i("FOCUSTEST", "Requested focus");
        }

        @Override
        public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
            return false;
        }
    }

    /**
     * Adds console handling and load-start handling on top of the silent behaviour for the active
     * host.
     */
    private class UIClient extends SilentUIClient {
        UIClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber,
                                        String sourceId, ConsoleMessageType messageType) {
            // Any error-level console message sets hasJsErrors, and nothing here clears it again.
            if (messageType == ConsoleMessageType.ERROR)
                hasJsErrors = true;
            try {
                // Both forwarding steps fail independently. The log entry reads "source:line -
                // message", for example "app.js:12 - boom".
                OnWebConsoleListeners.onMessage(new WebConsoleMessage(message, lineNumber, sourceId, WebConsoleMessage.WebConsoleMessageType.get(messageType.name())));
            } catch (Exception e) {

            }
            try {
                PLWebLog.getInstance(PLWebLog.class).add(new PLLog.Entry(PLLog.EntryKind.WEB, String.format(Locale.ENGLISH, "%s:%d - %s", sourceId, lineNumber, message)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            // The loaded flag is cleared as each page starts. Transparency is applied both before
            // and after super so the page starts with the right background.
            isWebLoaded = false;
            if (onWebViewListener != null)
                onWebViewListener.onLoadStarted(PLWebViewXWalk.this, url);
            PLWebViewXWalk.this.reloadTransparency();
            super.onPageLoadStarted(view, url);
            PLWebViewXWalk.this.reloadTransparency();
        }
    }
}
