package com.pelnoro.webviewpostinterceptor;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * A WebView request together with the body the page sent with it (for example the data of an
 * XMLHttpRequest POST), which WebResourceRequest itself does not carry.
 */
public class WriteHandlingWebResourceRequest implements WebResourceRequest {

    private final WebResourceRequest request;
    private final String ajaxData;

    public WriteHandlingWebResourceRequest(WebResourceRequest request, String ajaxData) {
        this.request = request;
        this.ajaxData = ajaxData;
    }

    public String getAjaxData() {
        return ajaxData;
    }

    @Override
    public Uri getUrl() {
        return request.getUrl();
    }

    @Override
    public boolean isForMainFrame() {
        return request.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        return request.isRedirect();
    }

    @Override
    public boolean hasGesture() {
        return request.hasGesture();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }
}
