/*
 * Turns the image response for one specific url into a small HTML page that shows the image inline
 * as a base64 data URI, rewriting the response in place. onPostProcess checks for a non-null
 * viewport size, a url match and an image MIME type. It then replaces the body bytes and every
 * content-type field, and returns null.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Base64;
import android.util.Log;

import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps an image response of the origin url into a html document
 */
public class WebDataPostProcessor extends OnRequestListenerA {
    private static final String TAG = WebDataPostProcessor.class.getName();
    /**
     * Url to match; it is compared with both the original and the full url of the request, so
     * either form of the request triggers the rewrite.
     */
    private String origin;
    private SizeEx viewportSize;

    /**
     * @param origin original request url
     */
    public WebDataPostProcessor(SizeEx viewportSize, String origin) {
        this.origin = origin;
        this.viewportSize = viewportSize;
    }

    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        Date start = new Date();
        // The viewport size is used only as this gate; without one, no response is rewritten.
        if (viewportSize == null)
            return null;
        if (!StringUtils.equals(request.getOriginalUrl(), origin) && !StringUtils.equals(request.getFullUrl(), origin))
            return null;

        String mime = response.getMimeType();
        if (!MimeTypeConstants.isImage(mime))
            return null;

        try {
            ByteArrayOutputStreamEx out = response.getStream();
            // NO_WRAP keeps the base64 text free of line breaks, so it stays one attribute value;
            // for example, 3000 image bytes become 4000 base64 characters.
            String result = String.format("<html><head><style>html, body { margin: 0px; padding: 0px; background: transparent; }</style></head><body><img src=\"data:%s;base64,%s\"></body></html>", mime, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            // The same stream object is reset and refilled, so the response keeps its stream while
            // its body becomes the page.
            out.reset();
            out.write(result.getBytes());
            // MIME type, content type and Content-Type header are all set to HTML so every view of
            // the response agrees; the length below is the new byte count.
            response.mimeType = MimeTypeConstants.HTML.value;
            response.contentType = MimeTypeConstants.HTML.value;
            response.headers.put("Content-Type", MimeTypeConstants.HTML.value);
            response.setContentLength(out.getCount());
            Log.d(TAG, String.format(Locale.ENGLISH, "Imported basic image in %d ms", (new Date().getTime() - start.getTime())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
