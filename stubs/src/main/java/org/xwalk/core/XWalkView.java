// Stand-in for Crosswalk (not served by any registry): a plain layout in place of the Crosswalk web view; it renders and loads nothing.
package org.xwalk.core;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.Map;

/** Crosswalk web view without an engine: pages are not loaded and scripts are not run. */
public class XWalkView extends FrameLayout {

    private final XWalkSettings settings = new XWalkSettings();

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void setInitialScale(int scaleInPercent) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void removeJavascriptInterface(String name) {
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public void loadUrl(String url) {
    }

    public void loadUrl(String url, Map<String, String> headers) {
    }

    public void load(String url, String content) {
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public void clearSslPreferences() {
    }

    public void resumeTimers() {
    }

    public void onDestroy() {
    }
}
