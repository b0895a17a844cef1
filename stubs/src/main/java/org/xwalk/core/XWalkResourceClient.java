// Stand-in for Crosswalk (not served by any registry): the callbacks an XWalkView makes while loading resources; nothing calls them here.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.util.Map;

/** Resource callbacks of an XWalkView; the defaults load everything from the network. */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        request.ignore();
    }

    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    /** Null lets the view load the request itself. */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data,
            int statusCode, String reasonPhrase, Map<String, String> responseHeaders) {
        XWalkWebResourceResponse response = new XWalkWebResourceResponse(null);
        response.setMimeType(mimeType);
        response.setEncoding(encoding);
        response.setData(data);
        response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
        response.setResponseHeaders(responseHeaders);
        return response;
    }
}
