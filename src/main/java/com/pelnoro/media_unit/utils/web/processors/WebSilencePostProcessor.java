/*
 * Short-circuits three known file requests on hosts ending in "mediahost.example" by returning an
 * empty 200 response before any network work. The two loader scripts get a JSON MIME type and the
 * favicon gets an ICO type, each with charset "binary". Every other request gets null.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Log;

import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers selected requests with empty responses
 */
public class WebSilencePostProcessor extends OnRequestListenerA {
    private static final String TAG = WebSilencePostProcessor.class.getName();

    @Override
    public HttpResponse onBegin(HttpRequest request) {
        String origin = URI.getHost(request.url);
        // endsWith has no leading dot here, so the bare host and every subdomain qualify.
        if (StringUtils.endsWith(origin, "mediahost.example")) {
            // Names are compared case-insensitively, so "NoCache.JS" also matches.
            String baseFilename = URI.getBaseFilename(request.url);
            if (StringUtils.equalsIgnoreCase(baseFilename, "nocache-loader.js")) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Overridden response for %s", baseFilename));
                // "binary" is the charset value the text-rewriting processors in this package
                // check before decoding, so they skip these bodies if getCharSet reports it.
                return HttpResponse.createEmptyResponse(request.url, HttpURLConnection.HTTP_OK, MimeTypeConstants.JSON.value, "binary");
            } else if (StringUtils.equalsIgnoreCase(baseFilename, "nocache.js")) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Overridden response for %s", baseFilename));
                return HttpResponse.createEmptyResponse(request.url, HttpURLConnection.HTTP_OK, MimeTypeConstants.JSON.value, "binary");
            } else if (StringUtils.equalsIgnoreCase(baseFilename, "favicon.ico")) {
                Log.d(TAG, String.format(Locale.ENGLISH, "Overridden response for %s", baseFilename));
                return HttpResponse.createEmptyResponse(request.url, HttpURLConnection.HTTP_OK, MimeTypeConstants.ICO.value, "binary");
            }
        }

        return null;
    }
}
