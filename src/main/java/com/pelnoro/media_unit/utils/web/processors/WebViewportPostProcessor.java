/*
 * Rewrites every HTML response with the text HtmlLoadInjection.getData returns for the request
 * url, the decoded page and the viewport size. onPostProcess skips non-HTML bodies and bodies with
 * a "binary" charset. importViewport decodes, transforms and re-encodes the body in the response's
 * own charset. The content length is updated only after a successful rewrite, and the numbered
 * debug logs mark how far each call got.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Log;

import com.pelnoro.media_unit.objects.HtmlLoadInjection;
import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import org.apache.commons.lang3.StringUtils;

/**
 * Injects load data for the viewport into html documents
 */
public class WebViewportPostProcessor extends OnRequestListenerA {
    private static final String TAG = WebViewportPostProcessor.class.getSimpleName();
    /**
     * Final, and passed unchanged to getData on every call.
     */
    private final SizeEx viewportSize;

    public WebViewportPostProcessor(SizeEx viewportSize) {
        this.viewportSize = viewportSize;
    }

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        Log.d(TAG, "onPostProcess.1");

        String mime = response.getMimeType();
        if (!MimeTypeConstants.isHtml(mime))
            return null;

        Log.d(TAG, "onPostProcess.2");

        if (StringUtils.equalsIgnoreCase("binary", response.getCharSet()))
            return null;

        Log.d(TAG, "onPostProcess.3");

        ByteArrayOutputStreamEx out = response.getStream();
        if (importViewport(out, request.url, response.getCharSet(), viewportSize)) {
            response.setContentLength(out.getCount());
        }

        Log.d(TAG, "onPostProcess.4");

        return null;
    }

    private static boolean importViewport(ByteArrayOutputStreamEx out, String url, String charSet, SizeEx viewportSize) {
        try {
            // Decoding stops at getCount because the backing buffer can be longer than the body.
            // The result goes through StringEx.trimUTF8BOM before it is re-encoded.
            String result = StringEx.trimUTF8BOM(HtmlLoadInjection.getData(url, new String(out.getBuf(), 0, out.getCount(), charSet), viewportSize));
            // A null result or any exception returns false and keeps the original bytes, since the
            // stream is reset only once a result exists.
            if (result != null) {
                out.reset();
                out.write(result.getBytes(charSet));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
