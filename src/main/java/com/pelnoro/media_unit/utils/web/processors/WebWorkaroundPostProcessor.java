/*
 * Hides the skip link on pages under one API url prefix by adding an inline display:none style to
 * its div. onPostProcess checks the prefix, an HTML MIME type, a present body stream and a
 * non-binary charset. It then decodes the body, lets injectWorkaround rewrite it and re-encodes it
 * only when new text comes back.
 */
package com.pelnoro.media_unit.utils.web.processors;

import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import org.apache.commons.lang3.StringUtils;

/**
 * Site specific html workarounds
 */
public class WebWorkaroundPostProcessor extends OnRequestListenerA {
    @Override
    public HttpResponse onPostProcess(HttpRequest request, HttpResponse response) {
        if (!isSupported(request.url))
            return null;

        String mime = response.getMimeType();
        if (!MimeTypeConstants.isHtml(mime))
            return null;

        // hasBody and a non-null stream are both required, since the stream's buffer is read
        // directly below.
        if (!response.hasBody() || response.getStream() == null)
            return null;

        if ("BINARY".equalsIgnoreCase(response.getCharSet()))
            return null;

        ByteArrayOutputStreamEx out = response.getStream();
        try {
            String result = new String(out.getBuf(), 0, out.getCount(), response.getCharSet());
            // injectWorkaround returns null when the page needs no change, which stops the reset
            // and length update from running.
            result = injectWorkaround(request.url, result);
            if (result != null) {
                out.reset();
                out.write(result.getBytes(response.getCharSet()));
                response.setContentLength(out.getCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String injectWorkaround(String origin, String data) {
        if (StringUtils.startsWith(origin, "https://waterworks.example/api/")) {
            // Once the tag with its closing bracket is found, StringUtils.replace rewrites every
            // occurrence of the opening text: "<div id="skip-link">Skip</div>" becomes "<div
            // style="display: none !important" id="skip-link">Skip</div>".
            return data.indexOf("<div id=\"skip-link\">") != -1 ? StringUtils.replace(data, "<div id=\"skip-link\"", "<div style=\"display: none !important\" id=\"skip-link\"") : null;
        }

        return null;
    }

    private boolean isSupported(String url) {
        // Uses the same prefix as injectWorkaround, so every url accepted here has a matching
        // rewrite rule.
        if (StringUtils.startsWith(url, "https://waterworks.example/api/"))
            return true;

        return false;
    }
}
