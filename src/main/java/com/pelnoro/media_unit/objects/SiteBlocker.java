/*
 * Decides whether a URL's host, or any parent domain of it, appears in a block list read from the
 * siteblock.txt asset, one host per line. The list is loaded on the first lookup that misses the
 * cache and is then kept for the instance's lifetime. Results are stored in a 30-entry LRU cache.
 */
package com.pelnoro.media_unit.objects;

import android.util.LruCache;

import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.URI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SiteBlocker
{
    private static SiteBlocker instance;
    private final LruCache<String, Boolean> hostsCache = new LruCache<>(30);
    private Set<String> hosts;

    public static SiteBlocker getInstance()
    {
        if (instance == null)
        {
            instance = new SiteBlocker();
        }
        return instance;
    }

    public static boolean isUrl(SiteBlocker blocker, String url)
    {
        return blocker != null && blocker.isUrl(url);
    }

    private Set<String> getHosts()
    {
        if (hosts == null)
        {
            hosts = new HashSet<>();
            // Splits on both LF and CRLF line endings; lines are added unchanged, so any
            // surrounding spaces become part of the entry.
            String[] hosts = AssetsEx.getString("siteblock.txt").split("\\r?\\n");
            Collections.addAll(this.hosts, hosts);
        }
        return hosts;
    }

    public boolean isUrl(String url)
    {
        return isHost(URI.getHost(url));
    }

    private boolean isHost(String host)
    {
        if (StringUtils.isEmpty(host))
        {
            return false;
        }

        Boolean isHost = hostsCache.get(host);
        if (isHost != null)
        {
            return isHost;
        }

        Set<String> hosts = getHosts();

        // {} -> a.b.c.d -> b.c.d -> c.d -> d
        while (!hosts.contains(host))
        {
            if (!host.contains("."))
            {
                hostsCache.put(host, false);
                return false;
            }
            host = host.substring(host.indexOf(".") + 1);
        }
        hostsCache.put(host, true);
        return true;
    }
}
