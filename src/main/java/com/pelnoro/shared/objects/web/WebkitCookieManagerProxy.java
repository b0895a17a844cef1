package com.pelnoro.shared.objects.web;

import android.util.Log;
import android.webkit.CookieManager;

import com.pelnoro.shared.objects.WebViewEx;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

/**
 * OkHttp cookie jar backed by the WebView's android.webkit.CookieManager, so pages fetched through
 * OkHttp and the WebView share one set of cookies.
 */
public class WebkitCookieManagerProxy implements CookieJar {

    private static final String TAG = "WebkitCookieManagerProxy";

    private static WebkitCookieManagerProxy instance;

    public static synchronized WebkitCookieManagerProxy getInstance() {
        if (instance == null)
            instance = new WebkitCookieManagerProxy();
        return instance;
    }

    public static void clearInstance() {
        WebViewEx.clearCookies();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            for (Cookie cookie : cookies)
                cookieManager.setCookie(url.toString(), cookie.toString());
            Log.d(TAG, String.format("Saved %d cookies for %s", cookies.size(), url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        try {
            String header = CookieManager.getInstance().getCookie(url.toString());
            if (!StringUtils.isEmpty(header)) {
                for (String part : header.split(";")) {
                    Cookie cookie = Cookie.parse(url, part.trim());
                    if (cookie != null)
                        cookies.add(cookie);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookies;
    }
}
