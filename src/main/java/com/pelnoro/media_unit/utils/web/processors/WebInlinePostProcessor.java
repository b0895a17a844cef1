/*
 * Answers a request before it is sent by loading a bundled asset named for it and returning that
 * as a JavaScript response with status 200. getName maps the request to an asset name. An empty or
 * null name, a missing asset or any exception leaves the request alone by returning null.
 */
package com.pelnoro.media_unit.utils.web.processors;

import android.util.Log;

import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OnRequestListenerA;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves requests from bundled assets
 */
public class WebInlinePostProcessor extends OnRequestListenerA {
    private static final String TAG = WebInlinePostProcessor.class.getName();

    @Override
    public HttpResponse onBegin(HttpRequest request) {
        String asset = getName(request);
        if (StringUtils.isEmpty(asset))
            return null;

        try {
            Log.d(TAG, String.format(Locale.ENGLISH, "Override request for inline data for %s", asset));
            HttpResponse response = new HttpResponse(request.url);
            // try-with-resources closes the asset stream on every path; a null stream from
            // AssetsEx falls through to the final null.
            try (InputStream in = AssetsEx.getInputStream(asset)) {
                if (in != null) {
                    // The bytes are kept both as bodyData and as a stream built from them, so
                    // readers of either field see the same body.
                    response.bodyData = IOUtils.toByteArray(in);
                    response.bodyStream = ByteArrayOutputStreamEx.createFromBytes(response.bodyData);
                    // The MIME type is JS for every asset served here, whatever its name.
                    response.mimeType = MimeTypeConstants.JS.value;
                    response.statusCode = HttpURLConnection.HTTP_OK;
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getName(HttpRequest request) {
        return null;
    }
}
