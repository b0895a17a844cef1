/*
 * OkHttp interceptor that sets the web view's user agent on every request as both User-Agent and
 * X-User-Agent. header() replaces any existing value of the same name.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.views.PLItemViewWeb;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    private static final String TAG = UserAgentInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Log.d(TAG, "User-Agent = " + getUserAgent());
        Request request = chain.request().newBuilder()
                .header("User-Agent", getUserAgent()) // We override Server User-Agent here
                .header("X-User-Agent", getUserAgent())
                .build();
        return chain.proceed(request);
    }

    public static String getUserAgent() {
        return PLItemViewWeb.getUserAgent();
    }
}
