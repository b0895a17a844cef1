// Stand-in for Crosswalk (not served by any registry): the settings of an XWalkView; only the user agent is kept.
package org.xwalk.core;

/** Settings of an engine-less XWalkView: the user agent is remembered, the rest has nothing to apply to. */
public class XWalkSettings {

    private String userAgent;

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setJavaScriptEnabled(boolean enabled) {
    }

    public void setCacheMode(int mode) {
    }

    public void setAllowUniversalAccessFromFileURLs(boolean allow) {
    }

    public void setAllowContentAccess(boolean allow) {
    }

    public void setAllowFileAccess(boolean allow) {
    }

    public void setAllowFileAccessFromFileURLs(boolean allow) {
    }

    public void setDomStorageEnabled(boolean enabled) {
    }

    public void setSupportQuirksMode(boolean support) {
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setSupportZoom(boolean support) {
    }

    public void setBuiltInZoomControls(boolean enabled) {
    }

    public void setTextZoom(int textZoom) {
    }

    public void setInitialPageScale(int scaleInPercent) {
    }
}
