/*
 * WebResourceResponse whose content is fetched lazily. It is built empty, and the first call to
 * response(), directly or through getResponseHeaders, asks PLWebViewDefault for the HTTP response
 * and copies its MIME type, encoding and body stream into itself; on API 21 and later it also
 * copies the status and CORS headers. The lock lets only one thread fetch at a time, and a stored
 * response is returned to later callers. The page charset is shared with the web view client: the
 * client's known charset goes on the request, and the first charset seen in a response is stored
 * back on the client.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;
import android.webkit.WebResourceResponse;

import com.pelnoro.media_unit.utils.web.WebCors;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.media_unit.views.PLWebViewDefault;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Map;
import java.util.TreeMap;

public class AsyncWebResourceResponse extends WebResourceResponse {

    public Object lock = new Object();
    private final String TAG = "AsyncWebResourceResponse";
    private WebRequest request;
    private HttpResponse response;
    private PLWebViewDefault.MyWebViewClient webViewClient;
    private PLWebViewDefault webView;
    private String origin;

    public AsyncWebResourceResponse(WebRequest request,
                                    PLWebViewDefault webView,
                                    PLWebViewDefault.MyWebViewClient webViewClient,
                                    String origin) {
        // MIME type, encoding and data stay null until response() fills them.
        super(null, null, null);
        this.webViewClient = webViewClient;
        this.request = request;
        this.webView = webView;
        this.origin = origin;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        // Makes sure the fields are populated before the platform reads the headers.
        this.response();
        return super.getResponseHeaders();
    }

    public HttpResponse response() {
        synchronized (this.lock) {
            // A null response is not stored, so the next call tries the fetch again; an invalid
            // one is kept and returned without filling the fields.
            if (this.response == null) {
                try {
                    // Any exception while copying the charset is ignored, and the fetch goes
                    // ahead.
                    this.request.request.originalCharSet = this.webViewClient.originalCharSet;
                } catch (Exception e) {

                }

                this.response = this.webView.getResponse(this.request);

                if (this.response != null) {
                    // Only the first non-empty charset is kept on the client; later responses
                    // don't overwrite it.
                    if (StringEx.isEmpty(this.webViewClient.originalCharSet) && !StringEx.isEmpty(this.response.getCharSet())) {
                        this.webViewClient.originalCharSet = this.response.getCharSet();
                    }
                }

                if (this.response != null && this.response.isValid()) {
                    // The status and header setters exist only from API 21, so older versions get
                    // only MIME type, encoding and body.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Partial content is reported to the WebView as a full response
                        int statusCode = this.response.statusCode == 206 ? 200 : this.response.statusCode;

                        TreeMap<String, String> headers = WebCors.getHeaders(this.request.request, this.response, this.origin);
                        // A blank MIME type falls back to octet-stream, and a blank encoding falls
                        // back to binary.
                        String mimeType = StringEx.trimToString(this.response.getMimeType(), MimeTypeConstants.OCTET_STREAM.value);
                        String encoding = StringEx.trimToString(this.response.getEncoding(), "binary");

                        this.setMimeType(mimeType);
                        this.setEncoding(encoding);
                        this.setResponseHeaders(headers);
                        this.setData(this.response.getAsyncInputStream());
                        this.setStatusCodeAndReasonPhrase(statusCode, this.response.getReasonPhrase());
                    } else {
                        String mimeType = StringEx.trimToString(this.response.getMimeType(), MimeTypeConstants.OCTET_STREAM.value);
                        String encoding = StringEx.trimToString(this.response.getEncoding(), "binary");

                        this.setMimeType(mimeType);
                        this.setEncoding(encoding);
                        this.setData(this.response.getAsyncInputStream());
                    }
                }
            }

            return this.response;
        }
    }
}
