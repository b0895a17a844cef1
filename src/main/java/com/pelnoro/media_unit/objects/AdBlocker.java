/*
 * Decides whether a web item or URL belongs to a blocked ad host. Blocked hosts come from the
 * adblock.txt asset, one per line; they are loaded into a set on the first lookup and then kept.
 * Host results go through a 30-entry LRU cache. isObject scans every URL in an HTML item's file,
 * or checks a plain item's address. Each URL goes through isUrl, which accepts only http and https
 * and then matches the host, parent domains included, against the set.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;
import android.util.LruCache;

import com.pelnoro.media_unit.utils.web.WebUtils;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AdBlocker {

    private static final String TAG =
            AdBlocker.class.getSimpleName();

    private static AdBlocker instance;
    /**
     * Maps a host to whether it matched; holds 30 entries and drops the least recently used first.
     */
    private final LruCache<String, Boolean> hostsCache = new LruCache<String, Boolean>(30);
    private Set<String> hosts;

    public static AdBlocker getInstance() {
        if (AdBlocker.instance == null) {
            AdBlocker.instance = new AdBlocker();
        }

        return instance;
    }

    private Set<String> getHosts() {
        if (this.hosts == null) {
            this.hosts = new HashSet<>();

            final String adblock = AssetsEx.getString("adblock.txt");
            // Lines are split on LF or CRLF; blank lines and lines starting with # are dropped.
            final String[] hosts = adblock.split("\\r?\\n");
            Collections.addAll(this.hosts, ListsEx.filter(
                    hosts,
                    host -> {
                        return !StringUtils.isEmpty(host) && !StringUtils
                                .startsWith(host, "#");
                    }
            ).toArray(new String[0]));
        }

        return this.hosts;
    }

    public static boolean isObject(AdBlocker adBlocker, PLItemWeb item) {
        boolean result;

        // For HTML items the answer is true if any URL found in the stored file is blocked; an
        // empty file gives false.
        if (item instanceof PLItemHtml) {
            final String html = FileEx.readString(item.getBaseFile());

            result = false;

            if (!StringUtils.isEmpty(html)) {
                for (final String url : WebUtils.getAllUrls(html)) {
                    if (isUrl(adBlocker, url)) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            result = isUrl(adBlocker, item.getAddress());
        }

        return result;
    }

    public static boolean isUrl(AdBlocker adBlocker, String url) {
        // A null blocker means blocking is off, so every URL passes.
        final boolean adblock = adBlocker != null && adBlocker.isUrl(url);

        if (adblock) {
            Log.d(TAG, "Found adblock page at " + url);
        }

        return adblock;
    }

    private boolean isUrl(String url) {
        boolean result;
        final String scheme = HttpUtils.getScheme(url);

        if (isHttp(scheme)) {
            // Any http or https URL containing /ad.php is blocked, whatever its host.
            if (StringUtils.contains(url, "/ad.php")) {
                return true;
            }

            final String host = URI.getHost(url);
            result = isHost(host);
        } else {
            result = false;
        }

        return result;
    }

    private boolean isHttp(String scheme) {
        if (!StringUtils.isEmpty(scheme)) {
            switch (scheme) {
                case "http":
                case "https":
                    return true;
                default:
                    return false;
            }

        }

        return false;
    }

    private boolean isHost(String host) {
        if (StringUtils.isEmpty(host)) {
            return false;
        }

        final Boolean value = hostsCache.get(host);
        if (value != null) {
            return value;
        }

        final Set<String> hosts = this.getHosts();

        // Strip subdomains one by one until a listed host matches
        while (!hosts.contains(host)) {
            if (!host.contains(".")) {
                // Here and below, the cache entry is keyed by the suffix that was reached, not by
                // the host originally asked about.
                hostsCache.put(host, false);
                return false;
            }

            // Example: for host a.b.c it tries a.b.c, then b.c, then c, and returns false once c,
            // which has no dot, is not listed.
            host = host.substring(host.indexOf(".") + 1);
        }

        hostsCache.put(host, true);
        return true;
    }

}
