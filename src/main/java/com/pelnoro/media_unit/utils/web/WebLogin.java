/*
 * Sends a login request for an HtmlCropPage as a background Job and notifies listeners once it is
 * done. go builds the job from the page's method, URL, params and encoding, registers the listener
 * and starts the job. go1 then sends either a POST whose body depends on the encoding or a GET
 * carrying the params as a string map. Request failures are swallowed, and readiness is reported
 * two seconds after the request returns, whatever its outcome.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;

import com.pelnoro.media_unit.objects.HtmlCropPage;
import com.pelnoro.media_unit.objects.HtmlCropPageMethod;
import com.pelnoro.media_unit.utils.MediaTypeUtils;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class WebLogin extends Job<WebLogin> {

    private static final String TAG = "WebLogin";

    //------------------------------------------//
    // Out: requestResult
    //------------------------------------------//
    public HttpResponse response;

    //------------------------------------------//
    // In instance: requestMethod
    //------------------------------------------//
    public HtmlCropPageMethod method;
    public String url;
    public Map<String, Object> params;
    public MediaType encoding;

    public WebLogin(HtmlCropPage page) {
        // A null page gives a null method, URL and params, and go1 then sends nothing.
        this(page != null ? page.method : null, page != null ? page.url : null, page != null ? page.params : null);
    }

    public WebLogin(HtmlCropPageMethod method, String url, Map<String, Object> params) {
        this.url = url;
        this.method = method;
        this.params = params;
    }

    // Singleton http client
    private static OkHttpClient httpClient;
    /**
     * Created on the first call and reused afterwards.
     */
    protected static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    //------------------------------------------//
    // Login
    //------------------------------------------//
    public static void go(HtmlCropPage page, OnReadyListener<WebLogin> readyListener) {
        WebLogin job = new WebLogin(page);
        job.encoding = page.encoding;
        job.OnBusyListenersOnUI.add(readyListener);
        job.go();
    }

    @Override
    public void go1() {
        // With an empty URL, no request is sent and no ready notification is scheduled.
        if (!StringUtils.isEmpty(url)) {
            try {
                HttpRequest request = new HttpRequest();
                request.url = url;
                if (method == HtmlCropPageMethod.POST) {
                    Log.d(TAG, "login POST at " + url + " with encoding " + (encoding != null ? encoding.toString() : "null"));
                    // URL-encoded and JSON encodings build a request body. Plain text sends a
                    // single value taken from params, trimmed, falling back to an empty string.
                    // Any other encoding, including null, passes the raw params as postParams.
                    if (MediaTypeUtils.equals(encoding, MediaTypeUtils.WWW_URL_ENCODED)) {
                        request.payloadBody = OkHttpClientEx.getRequestBodyUrlEncoded(params);
                    } else if (MediaTypeUtils.equals(encoding, MediaTypeUtils.JSON_ENCODED)) {
                        Log.d(TAG, "login POST json at " + url + " with encoding " + (encoding != null ? encoding.toString() : "null"));
                        String body = JSONObjectEx.create(MapEx.toStringHashMap(params)).toString();
                        request.payloadBody = RequestBody.create(MediaType.parse("application/json"), body);
                    } else if (MediaTypeUtils.equals(encoding, MediaTypeUtils.PLAIN_TEXT_ENCODED)) {
                        request.payload = StringEx.trimToString(MapEx.getAnyValue(MapEx.toStringHashMap(params)), "");
                    } else request.postParams = params;
                    request.post();
                } else {
                    Log.d(TAG, "login GET at " + url);
                    request.params = MapEx.toStringHashMap(params);
                    request.get();
                }
            } catch (Exception e) {
            }
            // Report ready after a 2 second delay
            ThreadEx.runOnExecutor(getExecutor(), this::onLoginDelayed, 2000);
        }
    }

    private void onLoginDelayed() {
        onReadyPending();
    }

}
