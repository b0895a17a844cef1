/*
 * String helpers for URLs: they read and change the host, subdomain, protocol, path and query
 * parameters, resolve root-relative links and build query strings. Most parsing is done on the raw
 * text, while host and protocol come from `java.net.URL`. `DataUrlInfo` decodes a `data:` URL into
 * bytes, text and a media type.
 */
package com.pelnoro.shared.objects;

import android.net.Uri;
import android.util.Base64;
import android.util.Patterns;

import com.pelnoro.shared.objects.web.HtmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;

public class URI {
    private static final String TAG = "URI";

    public static boolean isValidIpAddress(String url) {
        return !StringUtils.isEmpty(url) && Patterns.IP_ADDRESS.matcher(url).matches();
    }

    public static String withHost(String urlString, String host) {
        String currentHost = getHost(urlString);

        if (StringUtils.isEmpty(currentHost)) {
            return urlString;
        }

        int index = urlString.indexOf(currentHost);
        if (index == -1) {
            return urlString;
        }

        return StringUtils.trimToEmpty(StringUtils.substring(urlString, 0, index)) + host +
                StringUtils.trimToEmpty(StringUtils.substring(urlString, index + currentHost.length()));
    }

    /**
     * Replaces the first label of the host, for example host "a.b.c" with subdomain "d" gives
     * "d.b.c". A host with no dot is left as is.
     */
    public static String withSubdomain(String urlString, String subdomain) {
        String currentHost = getHost(urlString);

        if (StringUtils.isEmpty(currentHost)) {
            return urlString;
        }

        int index = currentHost.indexOf(".");
        String newHost = (index == -1) ? currentHost : subdomain + currentHost.substring(index);

        return withHost(urlString, newHost);
    }

    /**
     * Takes a bare query with no leading "?" and does not URL-decode it. A key without "=" maps to
     * "", and a repeated key keeps its last value.
     */
    public static Map<String, String> parseQuery(String query) {
        try {
            Map<String, String> result = new HashMap<>();
            String[] parts = StringUtils.split(query, "&");
            for (String part : parts) {
                String[] pieces = StringUtils.split(part, "=", 2);
                if (pieces.length == 2) {
                    result.put(pieces[0], pieces[1]);
                } else {
                    result.put(pieces[0], "");
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String withProtocol(String urlString, String protocol) {
        // `protocol` is given without "://", for example "https" plus "://host/p".
        return protocol + urlString.substring(urlString.indexOf("://"));
    }

    public static String withoutQuery(String str) {
        int index = StringUtils.indexOf(str, "?");
        return index != -1 ? str.substring(0, index) : str;
    }

    /**
     * Removes one parameter and its value. For example, "p?a=1&b=2&c=3" with q "b" gives
     * "p?a=1&c=3", and with q "a" on "p?a=1&b=2" it gives "p?b=2".
     */
    public static String withoutQuery(String urlString, String q) {
        int index = Math.max(urlString.indexOf("?" + q + "="), urlString.indexOf("&" + q + "="));
        if (index != -1) {
            int end = urlString.indexOf("&", index + 1);
            urlString = (end == -1)
                    ? urlString.substring(0, index)
                    : urlString.substring(0, index + 1) + urlString.substring(end + 1);
        }
        return urlString;
    }

    public static boolean hasQuery(String urlString, String q) {
        return getParam(urlString, q) != null;
    }

    public static String getQuery(String urlString, String q) {
        return getParam(urlString, q);
    }

    public static boolean hasPath(String urlString) {
        return !StringUtils.isEmpty(StringUtils.replace(getPath(urlString), "/", ""));
    }

    /**
     * Only root-relative links starting with "/" are resolved. If `base` cannot be parsed as a
     * URL, the fallback prefixes the directory part of the base's path.
     */
    public static String getAbsoluteUrl(String base, String urlString) {
        if (StringUtils.startsWith(urlString, "/")) {
            try {
                return new URL(new URL(base), urlString).toString();
            } catch (MalformedURLException e) {

            }
            return getBase(base) + urlString;
        }
        return urlString;
    }

    public static String getBaseFilename(String urlString) {
        urlString = withoutQuery(urlString);

        int index = StringUtils.lastIndexOf(urlString, "/");
        if (index != -1) {
            urlString = urlString.substring(index + 1);
        }
        return urlString;
    }

    public static String getBase(String urlString) {
        String path = getPath(urlString);
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        int position = path.lastIndexOf("/");
        if (position != -1) {
            path = path.substring(0, position + 1);
        }

        return path;
    }

    public static String getBaseUrl(String urlString) {
        return urlString.substring(0, urlString.lastIndexOf("/"));
    }

    public static String getPath(String urlString) {
        try {
            if (StringUtils.isEmpty(urlString)) {
                return urlString;
            }

            int i = urlString.indexOf("?");
            if (i != -1) {
                urlString = urlString.substring(0, i);
            }

            i = urlString.indexOf("//");
            if (i != -1) {
                urlString = urlString.substring(i + "//".length());
            }

            i = urlString.indexOf("/");
            if (i == -1) {
                urlString = null;
            } else {
                urlString = urlString.substring(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlString;
    }

    public static String createURL(String url, Map<String, String> params) {
        if ((params == null) || (params.size() == 0)) {
            return url;
        }

        // Appends with "&" when the URL already has a "?", otherwise with "?".
        return url + (url.contains("?") ? "&" : "?") + createParams(params);
    }

    public static int getParamInt(String url, String paramName) {
        return IntegerEx.valueOf(getParam(url, paramName));
    }

    /**
     * Returns null both when the parameter is absent and when the URL has no parameters.
     */
    public static String getParam(String url, String paramName) {
        try {
            Map<String, String> params = getParams(url);
            if (MapEx.isEmpty(params)) {
                return null;
            }

            if (!params.containsKey(paramName)) {
                return null;
            }

            String v = params.get(paramName);
            return v;
        } catch (Exception e) {
    
        }

        return null;
    }

    public static boolean containsParam(String url, String paramName) {
        try {
            Map<String, String> params = getParams(url);
            if (MapEx.isEmpty(params)) {
                return false;
            }

            return params.containsKey(paramName);
        } catch (Exception e) {

        }

        return false;
    }

    public static Map<String, String> getParams(String url) {
        return getParams(url, "&");
    }

    /**
     * `separator` is used as a regular expression by `String.split`. Values are decoded with
     * `Uri.decode`; a pair without "=" gets a null value, which is then passed through
     * `StringEx.trimToString` with "" as the default.
     */
    public static Map<String, String> getParams(String url, String separator) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            int p = url.indexOf("?");
            if (p != -1) {
                String[] pairs = url.substring(p + 1).split(separator);

                for (String pair : pairs) {
                    String kv[] = pair.contains("=") ? pair.split("=", 2) : new String[]{pair};
                    String key = kv[0];
                    String value = ListsEx.size(kv) > 1 ? kv[1] : null;
                    value = Uri.decode(value);
                    result.put(key, StringEx.trimToString(value, ""));
                }
            }
        } catch (Exception e) {
    
        }

        return result;
    }

    /**
     * Keys are written as is and values are URL-encoded in UTF-8. Empty or null values produce a
     * bare key with no "=". The pair order follows the map's key order.
     */
    public static String createParams(Map<String, String> params) {
        try {
            StringBuilder sb = new StringBuilder();
            if (params.size() > 0) {
                for (String s : params.keySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }

                    sb.append(s);
                    String value = params.get(s);

                    if (!StringUtils.isEmpty(value)) {
                        sb.append("=");
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getHost(Uri uri) {
        return getHost(uri.toString());
    }

    /**
     * Returns null when `java.net.URL` cannot parse the string.
     */
    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
    
        }
        return null;
    }

    public static String getProtocol(String url) {
        try {
            return new URL(url).getProtocol();
        } catch (MalformedURLException e) {
    
        }
        return null;
    }

    public static String getDomain(String url) {
        return StringEx.trimPrefix(getHost(url), "www.");
    }
    
    /**
     * Decodes a `data:` URL. With no attributes given, the defaults are text/plain, text encoding
     * and US-ASCII.
     */
    public static class DataUrlInfo {
        public byte[] data;
        public String text;
        public String mimeType;
        public String encoding;
        public String charset;

        public MediaType mediaType;

        public DataUrlInfo(String contentAttributesString) {
            // data:[<mime type>][;charset=<charset>][;base64],<encoded data>

            String[] components = contentAttributesString.split(",", 2);
            // The input must contain a comma; everything after the first comma is the payload.
            String contentString = components[1];
            String setupPart = StringUtils.removeStart(components[0], "data:");

            mimeType = "text/plain";
            encoding = "text";
            charset = "US-ASCII";


            if (setupPart.contains(";")) {
                String[] stages = setupPart.split(";");
                // The "base64" token is removed before charset and MIME type are read from the
                // remaining attributes by `HtmlUtils`.
                if (ListsEx.contains(stages, "base64")) {
                    setupPart = StringUtils.join(ListsEx.without(ListsEx.of(stages), "base64"), ";");
                    encoding = "base64";
                }

                charset = HtmlUtils.getCharSet(setupPart);
                mimeType = HtmlUtils.getMimeType(setupPart);
            } else if (!setupPart.isEmpty()) {
                mimeType = setupPart;
            }

            if ("base64".equalsIgnoreCase(encoding)) {
                data = Base64.decode(contentString, Base64.DEFAULT);
            } else {
                try {
                    data = contentString.getBytes(charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            mediaType = MediaType.parse(mimeType);
            try {
                // `text` is the decoded bytes read back with the resolved charset, so for base64
                // data it is the decoded payload as a string.
                text = new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }
}
