/*
 * Filters URLs extracted from HTML down to those worth fetching, compares URLs while ignoring
 * user-info credentials, and joins path segments with single slashes. The filters reuse
 * WebRequest's local-URL and data-URL tests, so the rules for what gets fetched stay the same in
 * both files.
 */
package com.pelnoro.media_unit.utils.web;

import com.pelnoro.media_unit.objects.AdBlocker;
import com.pelnoro.media_unit.objects.SiteBlocker;
import com.pelnoro.media_unit.views.PLWebView;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HtmlUtils;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.net.URI;
import java.util.List;

public class WebUtils {
    /**
     * Removes local, data, ad-blocked, site-blocked and cache-bypassing URLs; getAllUrls() below
     * scans raw text and applies only the local and data checks.
     */
    public static List<String> getUrls(HttpResponse result, String baseUrl, final AdBlocker adBlocker, final SiteBlocker blockedSites) {
        return ListsEx.filter(HtmlUtils.getUrls(result, baseUrl),
            (String url) -> {
                if (WebRequest.isUrlLocal(url)) return false;
                if (WebRequest.isDataUrl(url)) return false;
                if (AdBlocker.isUrl(adBlocker, url)) return false;
                if (SiteBlocker.isUrl(blockedSites, url)) return false;
                if (PLWebView.isBypassingCache(url)) return false;
                return true;
            });
    }

    public static List<String> getAllUrls(String data) {
        return ListsEx.filter(HtmlUtils.getAllUrls(data), (String url) -> {
            if (WebRequest.isUrlLocal(url))
                return false;
            if (WebRequest.isDataUrl(url))
                return false;
            return true;
        });
    }

    public static boolean isBaseUri(String url, String baseUrl) {
        if (StringEx.equalsIgnoreCase(url, baseUrl))
            return true;

        if (StringEx.equalsIgnoreCase(getUrlWithoutAuth(url), getUrlWithoutAuth(baseUrl)))
            return true;

        return false;
    }

    public static String getUrlWithoutAuth(String url) {
        try {
            URI uri = new URI(url);

            if (uri.getAuthority() != null) {
                int ds = url.indexOf("//");
                if (ds != -1) {
                    int ss = url.indexOf("/", ds + 2);
                    if (ss != -1) {
                        int es = StringEx.lastIndexOfInRange(url, "@", ds + 2, ss);
                        if (es != -1) {
                            url = url.substring(0, ds + 2) + url.substring(es + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Trims slashes from each item and joins them: ("a/", "/b/", "c") gives "a/b/c". An empty
     * first item adds nothing, but an empty item later still adds a separator, so ("a", "", "b")
     * gives "a//b".
     */
    public static String merge(String... items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0)
                sb.append("/");
            sb.append(StringEx.trimSuffix(StringEx.trimPrefix(item, "/"), "/"));
        }
        return sb.toString();
    }
}
