/*
 * Rewrites JavaScript served from hosts ending in ".mediahost.example" by passing its text through
 * HtmlUtils.injectJsWorkarounds with the viewport size. onPostProcess filters by host, MIME type
 * and charset. importJs then decodes the body, transforms it and writes it back into the same
 * stream. The content length is updated only when importJs reports a rewrite.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Log;

import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HtmlUtils;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Injects js workarounds into js documents
 */
public class WebJsPostProcessor extends OnRequestListenerA {
    private static final String TAG = WebJsPostProcessor.class.getName();
    private SizeEx viewportSize;

    public WebJsPostProcessor(SizeEx viewportSize) {
        this.viewportSize = viewportSize;
    }

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        Date start = new Date();
        String url = request.url;
        // The leading dot means only subdomains match: "cdn.mediahost.example" passes, while the
        // bare "mediahost.example" does not.
        if (!StringUtils.endsWith(URI.getHost(url), ".mediahost.example"))
            return null;
        String mime = response.getMimeType();
        if (!MimeTypeConstants.isJs(mime))
            return null;
        // A "binary" charset cannot be used to decode text, so such bodies are left as they are.
        if (StringUtils.equalsIgnoreCase("binary", response.getCharSet()))
            return null;

        ByteArrayOutputStreamEx out = response.getStream();
        if (importJs(out, url, response.getCharSet(), viewportSize)) {
            response.setContentLength(out.getCount());
            Log.d(TAG, String.format(Locale.ENGLISH, "Injected js workarounds of %d x %d in %d ms", viewportSize.w, viewportSize.h, (new Date().getTime() - start.getTime())));
        }

        return null;
    }

    private static boolean importJs(ByteArrayOutputStreamEx out, String url, String charSet, SizeEx viewportSize) {
        try {
            // Only the first getCount bytes of the buffer are the body, since the backing array
            // can be longer. A null charset makes this constructor throw; that is caught below and
            // leaves the body unchanged.
            String result = StringEx.trimUTF8BOM(HtmlUtils.injectJsWorkarounds(new String(out.getBuf(), 0, out.getCount(), charSet), viewportSize));
            // A null result means no change; the stream is reset only after a result exists, so in
            // that case the original body stays in place.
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
