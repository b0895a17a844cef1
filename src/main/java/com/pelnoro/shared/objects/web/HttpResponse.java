/*
 * Holds one HTTP response in memory: status, URLs, headers, MIME type, encoding, charset and a
 * body kept either in a growable byte stream or in a plain byte array. Static factories build
 * redirects, empty responses, and responses from data URLs, files or disk-backed responses. Every
 * body reader (getBody, getBodyData, getData, getChecksum) goes through getInputStream, which
 * prefers bodyStream over bodyData. toHeaderJSON writes most of the header fields that loadHeader
 * later reads back from a file. Null-tolerant static helpers let callers query a response that may
 * be absent.
 */
package com.pelnoro.shared.objects.web;

import android.net.Uri;
import android.util.Log;

import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.ChecksumUtils;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.StreamEx;
import com.pelnoro.shared.objects.URI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public final static String CONTENT_LENGTH_HEADER = "Content-Length";
    public String contentType;
    public String checksum;
    public long responseTime;
    public Date date;
    private static final String TAG = HttpResponse.class.getName();
    public int statusCode;
    public String url;
    public String mimeType;
    public String encoding;
    /**
     * Case-insensitive ordering makes lookups such as get("Date") match any spelling of the header
     * name.
     */
    public TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public String charSet;
    public String requestUrl;
    /**
     * The body is held in bodyStream or in bodyData; when both are set, every reader uses
     * bodyStream and ignores bodyData.
     */
    public ByteArrayOutputStreamEx bodyStream;
    public byte[] bodyData;
    public static int HTTP_ERROR_SSL_HANDSHAKE = 600;

    /**
     * Falls back to url when requestUrl is null or empty.
     */
    public String getRequestUrl() {
        return StringUtils.isEmpty(requestUrl) ? url : requestUrl;
    }

    public HttpResponse() {

    }

    public HttpResponse(final String url) {
        super();
        this.url = url;
    }

    public HttpResponse(final String url, final int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
    }

    public HttpResponse(final String mimeType, final String encoding,
                        final int statusCode) {
        super();
        this.encoding = encoding;
        this.mimeType = mimeType;
        this.statusCode = statusCode;
    }

    public HttpResponse(final String mimeType, final String encoding,
                        final int statusCode, final byte[] data) {
        super();
        this.encoding = encoding;
        this.mimeType = mimeType;
        this.statusCode = statusCode;

        // A write failure is only printed, and the response is still returned with whatever
        // bodyStream holds.
        try {
            bodyStream = new ByteArrayOutputStreamEx();
            bodyStream.write(data);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Any code of 200 or more counts, including 4xx and 5xx; 1xx codes and the default 0 do not.
     */
    public boolean isValid() {
        return statusCode >= 200;
    }

    /**
     * The redirect carries no body and no Location header, so the target is available only through
     * url.
     */
    public static HttpResponse createRedirect(String url) {
        HttpResponse rsp = new HttpResponse();
        rsp.mimeType = MimeTypeConstants.HTML.value;
        rsp.encoding = "binary";
        rsp.statusCode = 307;
        rsp.url = url;
        return rsp;
    }


    /**
     * Despite the name, this sets status 404 and leaves both body holders unset.
     */
    public static HttpResponse createEmptyResponse(String url) {
        HttpResponse rsp = new HttpResponse();
        rsp.mimeType = MimeTypeConstants.HTML.value;
        rsp.encoding = "UTF-8";
        rsp.statusCode = 404;
        rsp.url = url;
        return rsp;
    }

    public static HttpResponse createEmptyResponse(String url, int statusCode, String mimeType, String encoding) {
        HttpResponse rsp = new HttpResponse();
        rsp.statusCode = statusCode;
        rsp.mimeType = mimeType;
        rsp.encoding = encoding;
        rsp.url = url;
        return rsp;
    }

    /**
     * An exception while reading the headers also falls back to defaultValue.
     */
    public static String getOrigin(HttpRequest request, String defaultValue) {
        String result = defaultValue;
        try {
            if (request != null && request.headers != null && !StringUtils.isEmpty(request.headers.get("Origin")))
                result = request.headers.get("Origin");
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String getOrigin(String url) {
        if (StringUtils.isEmpty(url))
            return null;
        int pos = url.indexOf("/", url.indexOf("//") + 2);
        return pos != -1 ? url.substring(0, pos) : url;
    }

    /**
     * Returns the explicit date first, then the parsed Date header, and otherwise the epoch (0),
     * so an undated response sorts as the oldest.
     */
    public Date getDate() {
        if (this.date != null)
            return this.date;

        if (this.headers.containsKey("Date"))
        {

            return DateEx.parseHttpDate(this.headers.get("Date"));

        }
        return new Date(0);
    }

    public boolean hasBody() {
        return StreamEx.size(bodyStream) > 0L || StreamEx.size(bodyData) > 0L;
    }

    /**
     * A byte count held in bodyStream takes precedence over bodyData; the result is 0 when neither
     * is set.
     */
    public long getBodyLength() {
        try {
            if (bodyStream != null)
                return bodyStream.getCount();
            if (bodyData != null)
                return bodyData.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Decodes with the platform default charset. It returns "" when there is no body and null only
     * if reading fails.
     */
    public String getBody() {
        try (InputStream stream = getInputStream()) {
            return IOUtils.toString(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] getBodyData() {
        try (InputStream stream = getInputStream()) {
            return IOUtils.toByteArray(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public ByteArrayOutputStreamEx getStream() {
        return bodyStream;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCharSet() {
        return charSet;
    }

    public InputStream getAsyncInputStream() {
        return new AsyncInputStream(this);
    }

    /**
     * Wraps the existing buffer without copying it and limits reading to getCount() bytes, so the
     * unused capacity of the buffer is never read.
     */
    public InputStream getInputStream() {
        try {
            if (bodyStream != null)
                return new ByteArrayInputStream(bodyStream.getBuf(), 0, bodyStream.getCount());
            if (bodyData != null)
                return new ByteArrayInputStream(bodyData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Neither holder is set, so an empty stream is returned instead of null.
        return IOUtils.toInputStream("");
    }


    /**
     * Returns false for an unreadable file, for malformed JSON, or for a status outside 100 to
     * 999. An empty file returns true and leaves every field unchanged.
     */
    public boolean loadHeader(File file) {
        try {
            String headerData = FileEx.readString(file);
            if (!StringUtils.isEmpty(headerData)) {
                JSONObjectEx jObj = new JSONObjectEx(new JSONObject(headerData));
                url = jObj.getString("url");
                date = DateEx.convertFromUTCString(jObj.getString("date"));
                statusCode = jObj.getInt("statusCode");
                checksum = jObj.getString("checksum");

                // url, date, statusCode and checksum have already been assigned by the time these
                // bounds reject the file.
                if (statusCode < 100)
                    return false;
                if (statusCode >= 1000)
                    return false;

                if (jObj.has("statusCode"))
                    statusCode = jObj.getInt("statusCode");
                else
                    statusCode = 200;

                charSet = jObj.getString("charSet");
                encoding = jObj.getString("encoding");
                mimeType = jObj.getString("mimeType");
                // Replaces the headers map entirely rather than merging into it.
                headers = MapEx.toCaseInsensitiveHashMap(jObj.getStringMap("headers"));

                return true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("header", toHeaderJSON());
            // If getBody returns null, org.json's put removes the key, so the "body" entry is
            // absent.
            object.put("body", getBody());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * A null date is left out, and checksum is not written. An exception stops filling, and the
     * partly built object is returned.
     */
    public JSONObject toHeaderJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("url", url);
            if (date != null) {
                object.put("date", DateEx.convertToUTCString(date));
            }
            object.put("charSet", charSet);
            object.put("encoding", encoding);
            object.put("mimeType", mimeType);
            object.put("statusCode", statusCode);
            object.put("headers", JSONObjectEx.create(headers));


        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public String getData() {

        try (InputStream stream = getInputStream()) {
            // A null encoding means the default charset. A name Java does not recognise raises
            // IllegalArgumentException, and the method then returns null.
            return IOUtils.toString(stream, encoding);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only 301, 302 and 307 count; other 3xx codes are not treated as redirects.
     */
    public boolean isRedirect() {
        return statusCode == 301
                || statusCode == 302
                || statusCode == 307;
    }

    public void setContentLength(int length) {
        // On a case-insensitive TreeMap, put keeps the casing of an existing key, so the key is
        // removed first to store it with this exact spelling.
        headers.remove(CONTENT_LENGTH_HEADER);
        headers.put(CONTENT_LENGTH_HEADER, String.valueOf(length));
    }

    public static long getSize(HttpResponse response) {
        return response != null ? response.getSize() : 0;
    }

    /**
     * Adds the header length reported by JSONObjectEx.length to the body byte count, using
     * bodyStream first and otherwise bodyData.
     */
    public long getSize() {
        long sizeOfBody = 0;
        long sizeOfHeaders = 0;

        try {
            sizeOfHeaders = JSONObjectEx.length(headers);
            if (bodyStream != null)
                sizeOfBody = bodyStream.getCount();
            else if (bodyData != null)
                sizeOfBody = bodyData.length;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return sizeOfBody + sizeOfHeaders;
    }

    /**
     * Covers 2xx and 3xx; 1xx codes and everything from 400 up fail.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 400;
    }


    public String getReasonPhrase() {
        return WebReasons.getReasonPhrase(statusCode);
    }

    /**
     * After this, hasBody is false and the readers yield empty content.
     */
    public void purge() {
        bodyData = null;
        bodyStream = null;
    }

    public static boolean isEmpty(HttpResponse rsp) {
        // A 204 counts as non-empty even without a body. A 200 with no body, a status of 0, or a
        // null response counts as empty.
        return !(rsp != null && rsp.statusCode != 0 && (rsp.statusCode == 204 || rsp.hasBody()));
    }

    public static HttpResponse createFromDataUrl(String dataUrl) {
        URI.DataUrlInfo info = new URI.DataUrlInfo(dataUrl);
        return new HttpResponse(info.mimeType, info.encoding, 200, info.data);
    }

    public static HttpResponse createFromFile(String path) {
        return createFromFile(new File(Uri.parse(path).getPath()));
    }

    public static HttpResponse createFromFile(Uri uri) {
        return createFromFile(new File(uri.getPath()));
    }

    /**
     * Returns null when the file cannot be loaded. The MIME type is sniffed from the content with
     * HTML as the fallback, and contentType is then composed from the MIME type and the detected
     * charset.
     */
    public static HttpResponse createFromFile(File file) {
        ByteArrayOutputStreamEx stream = ByteArrayOutputStreamEx.createFromFile(file);
        if (stream == null)
            return null;

        HttpResponse rsp = new HttpResponse();
        rsp.statusCode = 200;
        rsp.bodyStream = stream;
        rsp.encoding = "binary";
        rsp.mimeType = MimeTypeConstants.trimToValue(HtmlUtils.detectMimeType(stream), MimeTypeConstants.HTML).value;
        rsp.charSet = HtmlUtils.detectCharSet(stream);
        rsp.contentType = String.format(Locale.ENGLISH, "%s; charSet=\"%s\"", rsp.mimeType, rsp.charSet);
        return rsp;
    }

    public String getEncoding() {
        return encoding;
    }

    public static boolean hasBody(HttpResponse response) {
        return response != null && response.hasBody();
    }

    public static String getBody(HttpResponse response) {
        return response != null ? response.getBody() : null;
    }


    public static byte[] getBodyData(HttpResponse response) {
        return response != null ? response.getBodyData() : null;
    }

    public static int getStatusCode(HttpResponse response) {
        return response != null ? response.statusCode : 0;
    }

    public static HttpResponse createFrom(HttpDiskResponse rsp) {
        Log.d(TAG, "Loading disk resource to memory");

        HttpResponse newRsp = new HttpResponse();
        newRsp.url = rsp.url;
        newRsp.date = rsp.date;
        // The headers map is shared by reference with the disk response, not copied.
        newRsp.headers = rsp.headers;
        newRsp.charSet = rsp.charSet;
        newRsp.mimeType = rsp.mimeType;
        newRsp.encoding = rsp.encoding;
        newRsp.statusCode = rsp.statusCode;
        newRsp.requestUrl = rsp.requestUrl;
        newRsp.contentType = rsp.contentType;

        // Reads the whole body file into memory.
        newRsp.bodyStream = ByteArrayOutputStreamEx.createFromFile(rsp.bodyDataFile);
        return newRsp;
    }

    public static HttpResponse getResponse(HttpRequest request) {
        try {
            // Any exception yields null, so a null result does not distinguish a failure from a
            // missing response.
            return request.get();
        } catch (Exception e) {
        }
        return null;
    }



    public static HttpResponse createFrom(HttpResponse response) {
        // Returns the same instance; nothing is copied.
        return response;
    }

    public String getChecksum() {
        // The MD5 is recomputed from the decoded body on each call and ignores the checksum field.
        return ChecksumUtils.getMD5(getBody());
    }

    public static String getChecksum(HttpResponse newResponse) {
        return newResponse != null ? newResponse.getChecksum() : null;
    }
}
