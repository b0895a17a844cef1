/*
 * Static helpers for URL strings: scheme, host, domain, query values and anchor extraction,
 * removal of user credentials, and shortening for display. It also checks whether a host resolves
 * to a site-local address, with each answer cached per host. It holds shared request and response
 * listener collections as well.
 */
package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class HttpUtils {

    /**
     * Wildcard host patterns joined by "|", covering the private IPv4 ranges 10.x, 192.168.x and
     * 172.16.x through 172.31.x.
     */
    public static final String PROXY_EXCLUSION_LIST = "10.*|192.168.*|172.16.*|172.17.*|172.18.*|172.19.*|172.20.*|172.21.*|172.22.*|172.23.*|172.24.*|172.25.*|172.26.*" +
            "|172.27.*|172.28.*|172.29.*|172.30.*|172.31.*";

    /**
     * Created on first use; maps a host name, without regard to case, to whether it resolved to a
     * site-local address.
     */
    private static Map<String, Boolean> _localIpAddresses;
    public static OnResponseListeners OnResponseListeners = new OnResponseListeners();
    public static OnRequestListeners OnRequestListeners = new OnRequestListeners();

    public static boolean isLocalIpAddress(String host) {

        try {

            if (_localIpAddresses == null) {
                _localIpAddresses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // This seeded host is answered false without any lookup.
                _localIpAddresses.put("vendor.example", false);
            }

            // results are cached per host to avoid repeated lookups
            Boolean local = _localIpAddresses.get(host);
            if (local == null) {
                InetAddress addr = InetAddress.getByName(host);
                _localIpAddresses.put(host, local = addr.isSiteLocalAddress());
            }
            return local;
        } catch (UnknownHostException ehost) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public static String stripAuth(String url) {
        StringEx.UriAuth auth = StringEx.getUrlAuth(url);
        if (auth != null) {
            String uriAuth = auth.raw + "@";
            int authStart = url.indexOf(uriAuth);
            int authEnd = authStart + uriAuth.length();
            url = url.substring(0, authStart) + url.substring(authEnd);
        }
        return url;
    }


    public static String getHost(String url) {
        try {
            // Returns null when the URL is malformed.
            return new URL(stripAuth(url)).getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Takes everything before the first colon, so "host:8080/x" yields "host"; the result is null
     * for empty input or input without a colon.
     */
    public static String getScheme(String url) {
        String scheme = null;
        if (!StringUtils.isEmpty(url)) {
            int protoPos = url.indexOf(":");
            if (protoPos != -1) {
                scheme = url.substring(0, protoPos);
            }
        }
        return scheme;
    }


    public static String getDomain(String url) {

        try {
            url = getHost(url);

            if (url != null) {

                // Keeps the text after the dot that StringEx.lastnIndexOf finds, and returns null
                // if it finds none.
                int domainStart = StringEx.lastnIndexOf(url, ".", 2);
                if (domainStart != -1) {
                    String domain = url.substring(domainStart + 1);
                    return domain;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String capToLength(String url, int max) {
        String result = url;
        // An inline HTML data URL is replaced by a fixed label before the length cap is applied.
        if (StringUtils.startsWith(url, "data:text/html"))
            result = "data:text/html (truncated)";

        return StringEx.capToLength(result, max);
    }

    public static String getQueryString(Map<String, String> data) {
        return URI.createParams(data);
    }

    public static boolean isHttps(String url) {
        return StringUtils.equalsIgnoreCase(HttpUtils.getScheme(url), "https");
    }

    public static String getQuery(String url, String key) {
        return URI.getQuery(url, key);
    }

    /**
     * Any string containing a colon qualifies, for example "a:b".
     */
    public static boolean isUrl(String str) {
        return HttpUtils.getScheme(str) != null;
    }

    /**
     * The url must not be null. The result includes the "#", and is null when there is none.
     */
    public static String getAnchor(String url) {
        String anchor = null;
        if (url.lastIndexOf("#") != -1)
            anchor = url.substring(url.lastIndexOf("#"));

        return anchor;

    }
}
