package com.pelnoro.shared.objects.web;

import android.util.Log;

import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.PersistentCookieJar2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared OkHttp clients, one per HttpType, plus helpers to build request bodies and read
 * responses. All clients share one connection pool, disk cache, proxy selector and the trust of
 * CustomTrust. Web types keep cookies in the WebView's cookie store, the API types in
 * PersistentCookieJar2.
 */
public class OkHttpClientEx {

    private static final String TAG = OkHttpClientEx.class.getName();
    private static final long CACHE_SIZE = 10L * 1024 * 1024;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private static final Map<HttpType, OkHttpClient> clients = new EnumMap<>(HttpType.class);
    private static OkHttpClient baseClient;
    private static Cache cache;

    private static synchronized Cache getCache() {
        if (cache == null)
            cache = new Cache(new File(ContextEx.getInstance().getCacheDir(), "okhttp"), CACHE_SIZE);
        return cache;
    }

    private static synchronized OkHttpClient getBaseClient() throws Exception {
        if (baseClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cache(getCache())
                    .proxySelector(PLProxy.getInstance().getProxySelector());
            X509TrustManager trustManager = CustomTrust.getTrustManager();
            if (trustManager != null)
                builder.sslSocketFactory(CustomTrust.getSslSocketFactory(trustManager), trustManager);
            baseClient = builder.build();
        }
        return baseClient;
    }

    private static OkHttpClient.Builder newBuilder(HttpType type) throws Exception {
        int timeout = type.getTimeout(type);
        boolean web = type == HttpType.FAST_WEB || type == HttpType.SLOW_WEB;
        return getBaseClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .cookieJar(web ? WebkitCookieManagerProxy.getInstance() : PersistentCookieJar2.getInstance());
    }

    /**
     * Null when the client cannot be built.
     */
    public static synchronized OkHttpClient getOkHttpClient(HttpType type) {
        try {
            OkHttpClient client = clients.get(type);
            if (client == null) {
                client = newBuilder(type).build();
                clients.put(type, client);
            }
            return client;
        } catch (Exception e) {
            Log.e(TAG, "Could not create client for " + type, e);
        }
        return null;
    }

    /**
     * Accepts any certificate and host name; for connectivity checks only, never for content.
     * Built anew on every call; null when it cannot be built.
     */
    public static OkHttpClient getUnsafeOkHttpClient(HttpType type) {
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            return newBuilder(type)
                    .sslSocketFactory(CustomTrust.getSslSocketFactory(trustAll), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "Could not create unsafe client for " + type, e);
        }
        return null;
    }

    /**
     * Empties the disk cache and drops the clients, so the next ones start with fresh cookie jars.
     */
    public static void clearCache() {
        try {
            getCache().evictAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (OkHttpClientEx.class) {
            clients.clear();
        }
    }

    public static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (MapEx.isEmpty(headers))
            return;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null)
                builder.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Sets userAgent unless the headers already carry a User-Agent, in any case.
     */
    public static void addDefaultUserAgent(Request.Builder builder, Map<String, String> headers, String userAgent) {
        if (StringUtils.isEmpty(userAgent))
            return;
        if (headers != null) {
            for (String name : headers.keySet()) {
                if ("User-Agent".equalsIgnoreCase(name))
                    return;
            }
        }
        builder.header("User-Agent", userAgent);
    }

    /**
     * Multipart form data: File and byte[] values become file parts, other non-null values text
     * fields.
     */
    public static RequestBody getRequestBody(Map<String, Object> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value instanceof File)
                builder.addFormDataPart(param.getKey(), ((File) value).getName(), RequestBody.create(OCTET_STREAM, (File) value));
            else if (value instanceof byte[])
                builder.addFormDataPart(param.getKey(), param.getKey(), RequestBody.create(OCTET_STREAM, (byte[]) value));
            else if (value != null)
                builder.addFormDataPart(param.getKey(), String.valueOf(value));
        }
        return builder.build();
    }

    /**
     * The payload as is, typed by the Content-Type header when there is one, else as UTF-8 text.
     */
    public static RequestBody getRequestBody(Map<String, String> headers, String payload) {
        MediaType mediaType = null;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey()))
                    mediaType = MediaType.parse(StringUtils.defaultString(header.getValue()));
            }
        }
        return RequestBody.create(mediaType != null ? mediaType : TEXT, payload);
    }

    /**
     * The params as a gzip-compressed JSON object; the caller sets Content-Encoding.
     */
    public static RequestBody getRequestBodyGzipJsonEncoding(Map<String, Object> params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(MapEx.toJSON3(params).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return RequestBody.create(JSON, out.toByteArray());
    }

    public static RequestBody getRequestBodyUrlEncoded(Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() != null)
                    builder.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return builder.build();
    }

    public static void closeQuietly(Response response) {
        if (response != null) {
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads and closes the body; null when there is none or reading fails.
     */
    public static String getBody(Response response) {
        try (ResponseBody body = response.body()) {
            return body != null ? body.string() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * -1 when the length is unknown.
     */
    public static long getContentLength(Response response) {
        ResponseBody body = response.body();
        return body != null ? body.contentLength() : -1L;
    }

    public static String getContentType(Response response) {
        return response != null ? response.header("Content-Type") : null;
    }

    public static String getEncoding(Response response) {
        return response != null ? response.header("Content-Encoding") : null;
    }

    /**
     * Empty for a null response, which a failed call leaves.
     */
    public static TreeMap<String, String> getHeaders(Response response) {
        return response != null ? getHeaders(response.headers()) : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Case-insensitive names; repeated headers are joined with ", ".
     */
    public static TreeMap<String, String> getHeaders(Headers headers) {
        TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : headers.names())
            map.put(name, StringUtils.join(headers.values(name), ", "));
        return map;
    }
}
