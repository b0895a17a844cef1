/*
 * Crosswalk counterpart of the lazy web resource response. It is built around the given bridge,
 * and response() fetches through PLWebViewXWalk, then copies the MIME type, lowercased encoding,
 * status, CORS headers and body stream into itself. There is no lock and no stored result, so
 * every call to response(), including each getResponseHeaders call, fetches again and overwrites
 * the fields. Each step logs the calling thread's name.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.utils.web.WebCors;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.media_unit.views.PLWebViewXWalk;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xwalk.core.XWalkWebResourceResponse;

public class AsyncXWalkWebResourceResponse extends XWalkWebResourceResponse {

    private final String TAG = "AsyncXWalkWebResourceResponse";
    private WebRequest request;
    private HttpResponse response;
    private PLWebViewXWalk.ResourceClient webViewClient;
    private PLWebViewXWalk webView;
    private String origin;
    private Object bridge;

    public AsyncXWalkWebResourceResponse(WebRequest request,
                                         PLWebViewXWalk webView,
                                         PLWebViewXWalk.ResourceClient webViewClient,
                                         Object bridge,
                                         String origin) {
        super(bridge);

        Log.d(TAG, "AsyncWebResource : create (thread " + Thread.currentThread().getName() + ")");

        this.webViewClient = webViewClient;
        this.request = request;
        this.webView = webView;
        this.origin = origin;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        Log.d(TAG, "AsyncWebResource : getResponseHeaders (thread " + Thread.currentThread().getName() + ")");
        this.response();
        return super.getResponseHeaders();
    }

    public HttpResponse response() {
        Log.d(TAG, "AsyncWebResource : response (thread " + Thread.currentThread().getName() + ")");

        try {
            // Any exception while copying the charset is ignored.
            this.request.request.originalCharSet = this.webViewClient.originalCharSet;
        } catch (Exception e) {

        }

        HttpResponse response = this.webView.getResponse(this.request);

        if (response != null) {
            // Stores the first non-empty charset on the client for later requests.
            if (StringEx.isEmpty(this.webViewClient.originalCharSet) && !StringEx.isEmpty(response.getCharSet())) {
                this.webViewClient.originalCharSet = response.getCharSet();
            }
        }

        // Any non-null response is applied as it comes, with no validity check, no 206 remapping
        // and no MIME or encoding defaults.
        if (response != null) {
            this.setMimeType(response.getMimeType());
            this.setEncoding(StringUtils.lowerCase(response.getEncoding()));
            this.setStatusCodeAndReasonPhrase(response.statusCode, response.getReasonPhrase());
            this.setResponseHeaders(WebCors.getHeaders(this.request.request, response, this.origin));
            this.setData(response.getAsyncInputStream());
        }

        return response;
    }
}
