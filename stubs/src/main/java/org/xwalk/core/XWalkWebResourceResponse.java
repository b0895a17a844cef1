// Stand-in for Crosswalk (not served by any registry): a response handed to an XWalkView instead of loading the request.
package org.xwalk.core;

import java.io.InputStream;
import java.util.Map;

/** Response data for an intercepted XWalkView request. */
public class XWalkWebResourceResponse {

    private String mimeType;
    private String encoding;
    private InputStream data;
    private int statusCode;
    private String reasonPhrase;
    private Map<String, String> responseHeaders;

    public XWalkWebResourceResponse(Object bridge) {
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
