/*
 * Runs HTTP GET and POST requests through OkHttp and streams each response body either into memory
 * or into a part file that is checked and then moved onto the target file. get and post build an
 * OkHttp Request from url, params and headers, then call fetchBody to copy the decoded body while
 * counting bytes and checking the length and, when one is expected, an MD5 checksum. The outcome
 * is wrapped in an HttpResponse, stored in this.response, and passed to the request, response and
 * progress listeners. The redirect helpers copy this request's settings into new HttpRequest
 * instances that follow 302, 307 and 308 for up to five hops. A process-wide RedirectCaches
 * remembers where a query-less page URL led, for one hour.
 */
package com.pelnoro.shared.objects.web;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MD5;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.OnDataProgressListener;
import com.pelnoro.shared.objects.OnValidateListeners;
import com.pelnoro.shared.objects.StreamEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.WebViewEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HttpRequest extends NetRequest<HttpRequest> {
    private static final String TAG = HttpRequest.class.getName();
    /**
     * 32 KiB, used both as the read chunk size in fetchBody and as the starting capacity of the
     * in-memory body buffer in get.
     */
    private static final int BUFFERSIZE = 32 * 1024; 
    /**
     * Static, so redirect targets found by one request are reused by every later HttpRequest in
     * the process; its methods are synchronized for that reason.
     */
    private static final RedirectCaches redirectCaches = new RedirectCaches(); 
    /**
     * Preferred by getOriginalUrl, which supplies the URL of the response built when a GET fails.
     */
    public String originalUrl;

    public String url = null; 
    /**
     * In post a non-empty payload wins over payloadBody, and payloadBody wins over postParams;
     * only one body is ever attached.
     */
    public String payload = null; 
    public RequestBody payloadBody = null; 
    
    public boolean ignoreSslErrors = false; 
    public HttpType timeouts = HttpType.API; 
    /**
     * Only applies to postParams bodies, and only when postParams has no "file" key.
     */
    public boolean compressRequestBody = false; 
    public Map<String, String> params = new HashMap<String, String>(); 
    public Map<String, String> headers = new HashMap<String, String>(); 
    /**
     * A "file" key makes post use the uncompressed builder even when compressRequestBody is set.
     */
    public Map<String, Object> postParams = new HashMap<String, Object>(); 
    public HttpMethodConstants method = HttpMethodConstants.GET;
    public OnRequestListeners OnRequestListeners = new OnRequestListeners(); 
    public OnValidateListeners OnValidateListeners = new OnValidateListeners();
    public String name; 
    public String origin;
    /**
     * When set, this expected MD5 overrides the one read from the response headers in fetchBody.
     */
    public String checksum; 
    /**
     * Written by get and post on success; isSuccess reads it.
     */
    public HttpResponse response;
    /**
     * Last-resort charset for in-memory GET bodies when neither the Content-Type nor detection
     * yields one.
     */
    public String originalCharSet;
    /**
     * When false, getWithRedirects and postWithRedirects ignore any cached target and always
     * resolve the redirect again.
     */
    public Boolean cacheRedirects = true;

    public String getOriginalUrl() {
        return !StringUtils.isEmpty(originalUrl) ? originalUrl : url;
    }

    /**
     * Wraps a body so its bytes are gzip-compressed as OkHttp writes them; the content type of the
     * wrapped body is kept.
     */
    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the gzip sink is what writes the gzip trailer; without it the receiver
                // would get a truncated stream.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }

            @Override
            public long contentLength() {
                // -1 tells OkHttp the length is unknown, since the compressed size is only known
                // after writing.
                return -1; 
            }
        };
    }

    /**
     * Performs a GET that follows 302, 307 and 308 and caches the final query-less URL under
     * getPageUrl(). Any exception, for example from a missing Location header, makes it return
     * null.
     */
    public HttpResponse getWithRedirects() {
        try {
            String target = redirectCaches.get(getPageUrl());
            // The cache is used only when it holds a target and cacheRedirects is true; otherwise
            // the first GET is made on this instance itself.
            if (StringUtils.isEmpty(target) || !cacheRedirects) {
                HttpResponse response = get();
                // Only these three codes start the follow-up; any other code, 301 included, is
                // returned unchanged.
                if (response.statusCode == 302 || response.statusCode == 307 || response.statusCode == 308) {
                    response = getWithRedirect(response.headers.get("Location"));
                    if (response != null) {
                        // The query is dropped before caching so the current params can be
                        // reapplied on later hits.
                        String location = URI.withoutQuery(response.getRequestUrl());
                        Log.d(TAG, "2 Redirected from " + getPageUrl() + " to " + location);
                        redirectCaches.put(getPageUrl(), location);
                    }
                }
                return response;
            } else {
                Log.d(TAG, "Redirected by cache from " + getPageUrl() + " to " + target);
                return getWithRedirect(URI.createURL(target, URI.getParams(getFullUrl())));
            }
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Resolves where a POST ends up, then posts the real body there. Any exception, including a
	 * null result from peekWithRedirect, is printed and turns into null.
	 */
	public HttpResponse postWithRedirects() {
        try {
            String location;
            String target = redirectCaches.get(getPageUrl());
            HttpResponse response;
            
            // Without a usable cached target, the redirect chain is first discovered without a
            // body, and the body is then posted only to the final URL.
            if (target == null || StringUtils.isEmpty(target) || !cacheRedirects) {
                String requestUrl = peekWithRedirect(URI.createURL(url, params), 0).getRequestUrl();
                response = postWithRedirect(requestUrl);
                // Unlike getWithRedirects, the cached value here includes this request's params.
                location = URI.createURL(requestUrl, params);
                if (cacheRedirects) {
	            	redirectCaches.put(getPageUrl(), location);
                }
	            
			} else {
				location = target;
                response = postWithRedirect(target);
			}
            if (location != null)
                Log.d(TAG, "Redirected from " + URI.createURL(url, params) + " to " + location);
			return response;
		} catch (Exception e) {
            e.printStackTrace();
			return null;
         }
        
    }

    private HttpResponse postWithRedirect(String url) {
        return postWithRedirect(url, 0);
    }

    /**
     * count is the number of hops already taken. Hops continue while count+1 <= 5, so at most five
     * redirects are followed after the first POST, and a sixth redirect returns null. Empty URLs
     * also return null.
     */
    private HttpResponse postWithRedirect(String url, int count) {
        if (!StringUtils.isEmpty(url)) {
            // The copy shares the params, postParams and headers maps with this request rather
            // than copying them.
            HttpRequest request = new HttpRequest();
            request.url = url;
            request.name = name;
            request.params = params;
            request.method = method;
            request.postParams = postParams;
            request.compressRequestBody = compressRequestBody;
            request.payload = payload;
            request.payloadBody = payloadBody;
            request.headers = headers;
            HttpResponse response = request.post();
            if (response.statusCode == 302 || response.statusCode == 307 || response.statusCode == 308) {
                if (count + 1 <= 5) {
                    String location = response.headers.get("Location");
                    // Any query on the Location is replaced by this request's params, so each hop
                    // posts with the same query.
                    location = URI.createURL(URI.withoutQuery(location), params);
                    Log.d("rjtag", "location: " + location);
                    return postWithRedirect(location, count + 1);
                }
            } else
                return response;
        }
        return null;
    }

    /**
     * Copies no payload, payloadBody, postParams or headers. post() therefore never calls
     * requestBuilder.post, and OkHttp's builder keeps its default GET method even though the
     * method field reads POST. It follows redirects under the same five-hop limit as
     * postWithRedirect.
     */
    private HttpResponse peekWithRedirect(String url, int count) {
        if (!StringUtils.isEmpty(url)) {
            HttpRequest request = new HttpRequest();
            request.url = url;
            request.name = name;
            request.params = params;
            request.method = method;
            request.compressRequestBody = compressRequestBody;
            HttpResponse response = request.post();
            if (response.statusCode == 302 || response.statusCode == 307 || response.statusCode == 308) {
                if (count + 1 <= 5) {
                    String location = response.headers.get("Location");
                    // Carries the query of this request's full URL onto each redirect target.
                    location = URI.createURL(location, URI.getParams(getFullUrl()));
                    return peekWithRedirect(location, count + 1);
                }
            } else
                return response;
        }
        return null;
    }

    private HttpResponse getWithRedirect(String url) {
        return getWithRedirect(url, 0);
    }

    /**
     * Also copies target, checksum, validators, headers and timeouts, so a file download and its
     * validation happen on whichever hop finally answers. The Location is used exactly as sent,
     * and the same five-hop limit applies.
     */
    private HttpResponse getWithRedirect(String url, int count) {
        if (!StringUtils.isEmpty(url)) {
            HttpRequest request = new HttpRequest();
            request.url = url;
            request.name = name;
            request.params = params;
            request.method = method;
            request.postParams = postParams;
            request.compressRequestBody = compressRequestBody;
            request.target = target;
            request.checksum = checksum;
            request.OnValidateListeners = OnValidateListeners;
            request.headers = headers;
            request.timeouts = timeouts;
            HttpResponse response = request.get();
            if (response.statusCode == 302 || response.statusCode == 307 || response.statusCode == 308) {
                if (count + 1 <= 5) {
                    String location = response.headers.get("Location");
                    return getWithRedirect(location, count + 1);
                }
            } else
                return response;
        }
        return null;
    }

    /**
     * Uses this request's configured timeout profile.
     */
    public HttpResponse post() {
        return post(timeouts);
    }

    public HttpResponse post(HttpType timeouts) {
        // Sets method even if the caller had GET, so later eval or go1 calls also POST.
        method = HttpMethodConstants.POST;
        Request.Builder requestBuilder = new Request.Builder()
                .url(getFullUrl());
        // Null header values are skipped rather than sent as empty headers.
        for (String k : headers.keySet()) {
            String v = headers.get(k);
            if (v != null) {
                requestBuilder.addHeader(k, v);
            }
        }

        if (!StringUtils.isEmpty(payload)) {
            requestBuilder.post(OkHttpClientEx.getRequestBody(headers, payload));
        } else {
            if (payloadBody != null) {
                requestBuilder.post(payloadBody);
            }else if (!MapEx.isEmpty(postParams)) {
                // Both this branch and the final else use the same builder; the "file" key only
                // rules out the gzip path.
                if (postParams.containsKey("file")) {
                    requestBuilder.post(OkHttpClientEx.getRequestBody(postParams));
                } else if (compressRequestBody) {
                    requestBuilder.post(OkHttpClientEx.getRequestBodyGzipJsonEncoding(postParams));
                    // The header is added only here, since this is the only branch that compresses
                    // the body itself.
                    requestBuilder.addHeader("Content-Encoding", "gzip");
                } else {
                    requestBuilder.post(OkHttpClientEx.getRequestBody(postParams));
                }
            }
        }
        Request request = requestBuilder.build();

        Response response = null;
        int statusCode = 0;
        String url = this.url;
        byte[] data = null;
        OkHttpClient okHttpClient = OkHttpClientEx.getOkHttpClient(timeouts);
        // With no client, no listeners run and this.response is left unchanged.
        if (okHttpClient == null) {
            Log.e(TAG, "Could not acquire a okhttp client");
            return null;
        } else {
            try {
                response = okHttpClient.newCall(request).execute();
                int code = response.code();
                // POST bodies are always buffered in memory, starting at 1 MiB; target is not used
                // here.
                ByteArrayOutputStreamEx byteArrayOutputStream = new ByteArrayOutputStreamEx(1024*1024);
                fetchBody(response, byteArrayOutputStream, (downloaded, total) -> {
                    OnDataProgressListeners.onProgress(downloaded, total);
                    OnDataProgressListenersOnUI.onProgress(downloaded, total);
                });
                data = byteArrayOutputStream.toByteArray();
                // Records the URL OkHttp finally requested, which differs from this.url when
                // OkHttp itself followed redirects.
                url = response.request().url().toString();
                Log.d(TAG, "Response code is " + code + ", url is " + url);
                statusCode = code;
            } catch (SocketTimeoutException e) {
            } catch (ConnectException e) {
            } catch (UnknownHostException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpResponse result = new HttpResponse(url, statusCode);
        result.headers = OkHttpClientEx.getHeaders(response);
        result.mimeType = OkHttpClientEx.getContentType(response);
        // Encoding is fixed to UTF-8 for POST responses; no charset detection is done.
        result.encoding = "UTF-8";
        result.bodyData = data;
        this.response = result;

        OkHttpClientEx.closeQuietly(response);

        // Order: post-processing first, then this request's response listeners, then the global
        // ones, then the log.
        this.OnRequestListeners.onPostProcess(this, this.response);
        this.OnResponseListeners.onResponse(this, this.response);
        HttpUtils.OnResponseListeners.onResponse(this, this.response);
        HttpLog.add(this, this.response);
        return result;
    }

    /**
     * Unlike post, get gives OnRequestListeners.onBegin a chance to answer first; any non-null
     * answer is returned with no network call.
     */
    public HttpResponse get() {
        String url = this.url;
        method = HttpMethodConstants.GET;
        HttpResponse response = OnRequestListeners.onBegin(this);
        if (response != null) {
            return response;
        }
        Request.Builder requestBuilder;
        Request request;
        Response httpResponse = null;

        int statusCode = 0;
        try {
            String requestUrl = URI.createURL(url, params);
            Log.d(TAG, "Request url is " + requestUrl);
            requestBuilder = new Request.Builder()
                    .url(requestUrl);
            // FORCE_NETWORK makes OkHttp skip any HTTP cache and always hit the server.
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            OkHttpClientEx.addHeaders(requestBuilder, headers);
            // Receives the caller's headers along with the last known desktop user agent from
            // WebViewEx.
            OkHttpClientEx.addDefaultUserAgent(requestBuilder, headers, WebViewEx.getLastKnownDesktopUserAgent());
            request = requestBuilder.build();

            OkHttpClient okHttpClient = OkHttpClientEx.getOkHttpClient(timeouts);
            if (okHttpClient == null) {
                Log.e(TAG, "Could not acquire a okhttp client");
                return null;
            }
            httpResponse = okHttpClient.newCall(request).execute();

            int code = httpResponse.code();
            String finalUrl = httpResponse.request().url().toString();
            PLLog.d("Response code " + code
                    + " for url " + finalUrl
                    + " (original url was " + getFullUrl() + ")");
            // Only 2xx responses have their body read; any other code falls through to the failure
            // response carrying that code.
            if (code >= 200 && code <= 299) {
                TreeMap<String, String> headers = OkHttpClientEx.getHeaders(httpResponse.headers());

                HttpResponse result = null;
                OutputStream os;
                File partFile = null;
                // For file downloads the body goes to a part file next to target, and target
                // itself is replaced only after all checks pass.
                if (target != null) {
                    FileEx.mkdirs(target.getParentFile());
                    partFile = FileEx.getPartFile(target);
                    FileEx.mkdir(partFile.getParentFile());
                    os = new FileOutputStream(partFile);
                } else {
                    os = new ByteArrayOutputStreamEx(BUFFERSIZE);
                }

                try {
                    fetchBody(httpResponse, os, (downloaded, total) -> {
                        OnDataProgressListeners.onProgress(downloaded, total);
                        OnDataProgressListenersOnUI.onProgress(downloaded, total);
                    });
                } catch (Exception e) {
                    FileEx.close(os);
                    if (partFile != null) {
                        FileEx.deleteFile(partFile);
                    }
                    throw e;
                }

                String contentType = OkHttpClientEx.getContentType(httpResponse);
                // Upper-cased so comparisons and later use see one spelling of the charset name.
                String charSet = StringUtils.upperCase(HtmlUtils.getCharSet(contentType));
                // Fall back to the file extension when no mime type is given
                String mimeType = HtmlUtils.getMimeType(contentType);
                // Only .js and .css URLs get a fallback mime type; any other extension leaves it
                // empty.
                if (StringUtils.isEmpty(mimeType)) {
                    String extension = StringEx.getExtension(URI.getBaseFilename(this.url));
                    if (!StringUtils.isEmpty(extension)) {
                        switch (extension) {
                            case "js":
                                mimeType = MimeTypeConstants.JS.value;
                                break;
                            case "css":
                                mimeType = MimeTypeConstants.CSS.value;
                                break;
                        }
                    }
                }
                // Charset detection needs the bytes in memory, so it runs only for in-memory
                // bodies. The order is declared charset, then detected, then originalCharSet, then
                // ISO-8859-1. File downloads may therefore end up with an empty charset.
                if (StringUtils.isEmpty(charSet) && os instanceof ByteArrayOutputStreamEx) {
                    if (StringUtils.isEmpty(charSet)) {
                        charSet = StringUtils.upperCase(HtmlUtils.detectCharSet((ByteArrayOutputStreamEx) os));
                    }
                    if (StringUtils.isEmpty(charSet)) {
                        if (!StringEx.isEmpty(originalCharSet)) {
                            charSet = originalCharSet;
                        } else {
                            charSet = StandardCharsets.ISO_8859_1.name();
                        }
                    }
                }

                // Flush the output stream
                if (os instanceof FileOutputStream) {
                    FileOutputStream fos = (FileOutputStream) os;
                    FileEx.flush(fos);
                }
                // Close the output stream
                if (os instanceof FileOutputStream) {
                    FileEx.close(os);
                }

                // Check null data problem
                if (partFile != null) {
                    if (FileEx.isNullData(partFile)) {
                        FileEx.deleteFile(partFile);
                        throw new Exception("Null data");
                    }
                }

                // Check data validation
                if (partFile != null) {
                    // Validators see the completed part file before it replaces target, so a
                    // rejected download never overwrites an existing target.
                    if (!OnValidateListeners.isValid(partFile)) {
                        FileEx.deleteFile(partFile);
                        throw new Exception("Invalid data");
                    }
                }

                // Move the part file
                if (partFile != null) {
                    if (!FileEx.movePartFile(partFile, target)) {
                        throw new Exception("Move failed");
                    }
                }
                // In-memory bodies give a plain HttpResponse holding the stream; file downloads
                // give an HttpDiskResponse pointing at target.
                if (os instanceof ByteArrayOutputStreamEx) {
                    result = new HttpResponse();
                    result.bodyStream = (ByteArrayOutputStreamEx) os;
                } else if (target != null) {
                    result = new HttpDiskResponse();
                    ((HttpDiskResponse) result).bodyDataFile = target;
                }
                result.url = finalUrl;
                result.date = new Date();
                result.statusCode = code;
                // The header map is made case-insensitive so lookups such as "Location" work
                // whatever case the server sent.
                result.headers = MapEx.toCaseInsensitiveHashMap(headers);
                result.contentType = contentType;
                result.mimeType = mimeType;
                result.encoding = charSet;
                result.charSet = charSet;
                try {
                    if (os instanceof ByteArrayOutputStreamEx) {
                        Log.d(TAG, String.format("Got %s for mimetype=%s charset=%s size=%d", this.url, mimeType, charSet, ((ByteArrayOutputStreamEx) os).getCount()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same listener order as in post.
                this.response = result;
                OkHttpClientEx.closeQuietly(httpResponse);
                this.OnRequestListeners.onPostProcess(this, this.response);
                this.OnResponseListeners.onResponse(this, this.response);
                HttpUtils.OnResponseListeners.onResponse(this, this.response);
                HttpLog.add(this, this.response);
                Log.d(TAG, String.format(Locale.ENGLISH, "Loading from NETWORK url = %s", this.url));
                return result;
            }
            // Reached only for non-2xx codes; the code is kept for the failure response below.
            statusCode = code;
        } catch (SSLException e) {
            // SSL failures get a dedicated status code; the other network errors below leave
            // statusCode at 0.
            statusCode = HttpResponse.HTTP_ERROR_SSL_HANDSHAKE;
        } catch (SocketTimeoutException e) {
        } catch (MalformedURLException e) {
        } catch (ConnectException e) {
        } catch (UnknownHostException e) {
        } catch (NoRouteToHostException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClientEx.closeQuietly(httpResponse);
        // Failure responses use getOriginalUrl, not the final URL. Neither onPostProcess nor
        // HttpLog runs for them.
        HttpResponse notConnectedResponse = new HttpResponse(getOriginalUrl(), statusCode);
        // Holds the server's headers for a non-2xx answer; httpResponse is still null when the
        // call itself threw.
        notConnectedResponse.headers = OkHttpClientEx.getHeaders(httpResponse);

        this.OnResponseListeners.onResponse(this, notConnectedResponse);
        HttpUtils.OnResponseListeners.onResponse(this, notConnectedResponse);
        return notConnectedResponse;
    }

    /**
     * Undoes Content-Encoding layers. Whitespace is stripped, the value is split on commas, and
     * the list is decoded in reverse because encodings are listed in the order they were applied.
     * For "deflate, gzip" the stream is first wrapped in GZIPInputStream, then in
     * InflaterInputStream. Unknown tokens, "identity" included, are logged and skipped.
     */
    private static InputStream getRawData(InputStream is, String contentEncoding) throws IOException {
        if (!StringUtils.isEmpty(contentEncoding)) {
            contentEncoding = contentEncoding.replaceAll("\\s*", "");
            java.util.List<String> encodings = ListsEx.of(contentEncoding.split(","));
            for (String e : ListsEx.reversed(encodings)) {
                switch (e) {
                    case "gzip":
                        is = new GZIPInputStream(is);
                        break;
                    case "deflate":
                        is = new InflaterInputStream(is);
                        break;
                    default:                                 
                        Log.d("HttpRequest", "Invalid content encoding : " + e);
                        break;
                }
            }
        }
        return is;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("method", method);
            json.put("params", JSONObjectEx.create(params));
            json.put("headers", JSONObjectEx.create(headers));
            // Uses create2 because postParams holds Object values, unlike the String maps above.
            json.put("payload", JSONObjectEx.create2(postParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static long getSize(HttpRequest request) {
        return request != null ? request.getSize() : 0L;
    }

    /**
     * Sums the URL length and the JSON lengths of params and postParams; headers and payload are
     * not counted.
     */
    public long getSize() {
        long result = 0L;
        result += StringUtils.length(url);
        result += JSONObjectEx.length(params);
        result += JSONObjectEx.length2(postParams);
        return result;
    }

    /**
     * Makes sure the target's directory exists before running. An unwritable target is only
     * logged, and the request still proceeds.
     */
    @Override
    public void go() {
        if (target != null) {
            FileEx.mkdirs(target.getParentFile());
            if (!FileEx.canWriteFile(target)) { 
                Log.d(TAG, "Can not write to target " + target.getAbsolutePath());
            }
        }
        super.go();
    }

    @Override
    protected void go1() {
        // eval may return null for an unsupported method or a missing client; onReadyPending is
        // called either way.
        this.response = eval(); 
        this.onReadyPending();
    }

    /**
     * Only GET and POST are supported; any other method is logged and yields null.
     */
    public HttpResponse eval() {
        if (method == HttpMethodConstants.POST) {
            return post();
        } else if (method == HttpMethodConstants.GET) {
            return get();
        }
        else {
            Log.e(TAG, "Unsupported method : " + method);
            return null;
        }
    }

    /**
     * Reads the Content-MD5 header only when the final host ends with the fixed suffix below.
     * Otherwise, or on any exception, it returns null and no checksum is expected unless the
     * checksum field is set.
     */
    private String getChecksum(Response response) {
        try {
            String host = URI.getHost(response.request().url().toString());
            if (StringUtils.endsWith(host, "media-host.example")) {
                return response.header("Content-MD5");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the decoded body into output, keeping this.size, this.downloadedBytes and the shared
     * WebStatistics counter up to date, and throws when space, length, checksum or empty-file
     * checks fail. isSuccess is set only when a body exists and all checks pass.
     */
    private void fetchBody(Response response, OutputStream output, OnDataProgressListener callback) throws IOException, HttpException {
        boolean usingFile = StreamEx.isDisk(output);
        String rcs = getChecksum(response);
        String expectedChecksum = !StringUtils.isEmpty(this.checksum) ? this.checksum : rcs;
        if (StringUtils.isEmpty(expectedChecksum)) {
            switch (method) {
                case GET:                    
                case HEAD:
                    Log.d(TAG, "No checksum found for " + url);
                    break;
            }
        }
        MessageDigest digest = null;
        // The digest is only computed when a checksum is expected; if MD5 were unavailable,
        // verification would be silently skipped.
        boolean needMD5 = !StringUtils.isEmpty(expectedChecksum);
        if (needMD5) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        long contentLength = OkHttpClientEx.getContentLength(response);
        // A missing or zero length leaves this.size at its previous value.
        if (contentLength > 0) {
            this.size = contentLength;
        }

        if (contentLength <= 0 && method == HttpMethodConstants.GET) {
            Log.d(TAG, "No content length found for " + url);
        }
        // A file download needs twice its announced length free before it starts; e.g. a 100 MB
        // body requires 200 MB available.
        if (usingFile && contentLength > 0 && !PLStorage.isSizeAvailable(contentLength * 2)) {
            String message = String.format(Locale.ENGLISH, "Not enough disk space (only %s free left [#%s])",
                    FileEx.formatFileSize(PLStorage.getAvailableSize()), "2");
            throw new IOException(message);
        }
        ResponseBody responseBody = response.body(); 
        if (responseBody != null) {
            int rc;
            InputStream is = responseBody.byteStream(); 
            // The body is decoded with getRawData from the response's Content-Encoding before
            // bytes are counted, so downloadedBytes counts decoded bytes.
            String encoding = OkHttpClientEx.getEncoding(response); 
            is = getRawData(is, encoding); 
            // Progress is reported as (0, length) at the start, after each chunk, and finally as
            // (downloaded, downloaded), so the last call always reports 100% even without a known
            // length.
            if (callback != null) callback.onProgress(0L, contentLength);
            byte[] bs = new byte[BUFFERSIZE];
            boolean allZeroData = true;
            while ((rc = is.read(bs)) != -1) {
                if (allZeroData) {
                    for (int i = 0; i < rc; i++) {
                        if (bs[i] != 0) {
                            allZeroData = false;
                            break;
                        }
                    }
                }
                // Free space is checked again before every file chunk, since other writers may use
                // up space during the download.
                if (usingFile && !PLStorage.isSizeAvailable(rc)) {
                    String message = String.format(Locale.ENGLISH, "Not enough disk space (only %s free left [#%s])",
                            FileEx.formatFileSize(PLStorage.getAvailableSize(target)), "3");
                    throw new IOException(message);
                }
                if (rc > 0) {
                    output.write(bs, 0, rc);
                    WebStatistics.downloadedBytes += rc;
                    this.downloadedBytes += rc;
                    if (digest != null) {
                        digest.update(bs, 0, rc);
                    }
                }
                if (callback != null) callback.onProgress(downloadedBytes, contentLength);
            }
            if (callback != null) {
                callback.onProgress(this.downloadedBytes, this.downloadedBytes);
            }
            FileEx.close(is); 

            // When a length was announced, any shortfall or excess throws; e.g. 900 KB received
            // against 1 MB expected fails.
            if (contentLength > 0) {
                if (downloadedBytes != contentLength) {
                    String message = String.format("Could not download %s (Mismatching content length, received %s, expected %s)",
                            this.url, FileEx.formatFileSize(downloadedBytes), FileEx.formatFileSize(contentLength));
                    throw new HttpException(message);
                }
            }

            long size = downloadedBytes;

            // Checksum verification is skipped for URLs containing both markers below. Otherwise
            // the hex MD5 must match the expected value, ignoring case.
            if (digest != null && !(StringUtils.contains(this.url, "deliverUnitFileHash") && StringUtils.contains(this.url, "pdf-image"))) { 
                String resolvedChecksum = MD5.asHex(digest);
                if (!StringUtils.equalsIgnoreCase(expectedChecksum, resolvedChecksum)) {
                    String message = String.format(Locale.ENGLISH, "Could not download %s (Invalid checksum, received %s, resolved %s)",
                            this.url, expectedChecksum, resolvedChecksum);
                    throw new HttpException(message);
                } else {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Verified download %s (Correct checksum, received %s, resolved %s)",
                            this.url, expectedChecksum, resolvedChecksum));
                }
            }
            // An empty body counts as a failure only for file downloads; an empty in-memory body
            // is accepted.
            if (size == 0 && usingFile) {
                String message = String.format(Locale.ENGLISH, "Could not download %s (No data)",
                        this.url);
                throw new HttpException(message);
            }

            this.isSuccess = true;
        }
    }

    /**
     * Accepts 2xx and 3xx; a failed request with status 0 is false, and a 304 is true.
     */
    public boolean isSuccess() {
        return this.response != null && this.response.statusCode >= 200 && this.response.statusCode < 400;
    }

    /**
     * The URL with params applied, as used by post and by the redirect helpers.
     */
    public String getFullUrl() {
        return URI.createURL(url, params);
    }

    /**
     * Used as the redirect cache key, so requests differing only in query share one entry.
     */
    public String getPageUrl() {
        return URI.withoutQuery(url);
    }
    
    /**
     * Maps a source URL to its redirect target. Expired entries are removed lazily when they are
     * looked up.
     */
    private static class RedirectCaches {
    	private final Map<String, RedirectCache> redirects = new HashMap<String, RedirectCache>(); 
    	
    	private synchronized String get(String source) {
    		RedirectCache redirect = redirects.get(source);
    		if (redirect != null) {
    			// elapsedRealtime keeps running through deep sleep and ignores wall-clock changes,
    			// so entries expire after real elapsed time.
    			if (redirect.valid < SystemClock.elapsedRealtime()) {
    				redirects.remove(source);
    				redirect = null;
    			}
    		}
    		return redirect != null ? redirect.target : null;
    	}
    	
    	private synchronized RedirectCache put(String source, String target) {
    		// Default lifetime is 3600 seconds, one hour.
    		return put(source, target, 3600);
    	}
    	
    	private synchronized RedirectCache put(String source, String target, long timeout) {
    		RedirectCache redirect = new RedirectCache();
    		redirect.source = source;
    		redirect.target = target;
    		// timeout is in seconds; for 3600 the entry stays valid until 3,600,000 ms after now
    		// on the elapsedRealtime clock.
    		redirect.valid = SystemClock.elapsedRealtime() +  (timeout * 1000L);
    		redirects.put(source, redirect);
    		return redirect;
    	}
    }
    
    /**
     * One cached redirect; valid holds the elapsedRealtime deadline in milliseconds.
     */
    private static class RedirectCache {
    	String source;
    	String target;
    	long valid;
    }
}
