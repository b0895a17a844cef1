/*
 * Static helpers that decide whether an item can be shown offline and map it to local files and
 * server URLs for its offline copy. Each name comes from getPrefix, which picks the offline-site
 * or pager prefix by PLImporterWebOffline.isItemSupported and appends the item id. The same prefix
 * is used for the local .json, _temp.json, .html and .metadata files and for the "prefix" query
 * parameter, so requests and stored files line up. getEndpoint picks one file server per item id
 * and caches it in a static map that PLPager also uses. downloadHtml and downloadAccessoryFiles
 * make blocking requests that write to target files and skip files already present.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.importers.PLImporterWebOffline;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PLOffline
{
    protected static final String API_OFFLINE_ENDPOINT = "/api/unit/1.0/deliverOfflineWidget.php";
    protected static final String API_PAGER_ENDPOINT = "/api/unit/1.0/deliverWebPager.php";

    public static final String PREFIX_OFFLINE = "offline_site_v11_";
    public static final String PREFIX_PAGER = "pager_v1_";

    private static final String TAG = PLOffline.class.getSimpleName();

    public static boolean isSupported()
    {
        return true;
    }

    /**
     * Requires a non-empty link. An "offline" option that parses as the integer 8 is accepted
     * before the boolean test; any other value must pass BooleanEx.valueOf.
     */
    public static boolean isItemSupported(final PLItemBase item)
    {
        if (!PLOffline.isSupported())
        {
            return false;
        }

        if (StringEx.isEmpty(item.link))
        {
            return false;
        }

        if (NumberUtils.parseInt(item.getExperimentalOptions().get("offline")) == 8)
        {
            return true;
        }

        if (!BooleanEx.valueOf(item.getExperimentalOptions().get("offline")))
        {
            return false;
        }

        return true;
    }

    /**
     * Available only when both the .json target and the .html main target exist on disk.
     */
    public static boolean isItemAvailable(final PLItemBase item)
    {
        if (!isItemSupported(item))
        {
            return false;
        }

        if (!FileEx.exists(getTarget(item)))
        {
            return false;
        }

        if (!FileEx.exists(getMainTarget(item)))
        {
            return false;
        }

        return true;
    }

    public static List<File> getTargets(final PLItemBase item)
    {
        return ListsEx.of(getTarget(item));
    }

    /**
     * Example: an item with id 42 gives "offline_site_v11_42" when the offline importer supports
     * it, and "pager_v1_42" otherwise.
     */
    public static String getPrefix(PLItemBase item)
    {
        if (PLImporterWebOffline.isItemSupported(item))
        {
            return String.format(Locale.ENGLISH, "%s%s", PREFIX_OFFLINE, item.id);
        }
        else
        {
            return String.format(Locale.ENGLISH, "%s%s", PREFIX_PAGER, item.id);
        }
    }

    /**
     * File server chosen per item id. The first non-null choice sticks for the life of the
     * process; a null from getAny is stored but reads back as null, so the next call picks again.
     */
    protected static final Map<Integer, FileServer> endpoints = new HashMap<>();

    public static String getEndpoint(final PLItemBase item)
    {
        if (item.fileServers != null)
        {
            FileServer fileServer = endpoints.get(item.id);

            if (fileServer == null)
            {
                fileServer = item.fileServers.getAny();

                PLOffline.endpoints.put(item.id, fileServer);
            }

            if (fileServer != null)
            {
                if (PLImporterWebOffline.isItemSupported(item))
                {
                    return fileServer.getFullHostname() + "/" + API_OFFLINE_ENDPOINT;
                }
                else
                {
                    return fileServer.getFullHostname() + "/" + API_PAGER_ENDPOINT;
                }
            }
        }

        return null;
    }

    /**
     * Scan request URL carrying companyID, prefix, action=scan and the item link. It is null when
     * no file server is available.
     */
    public static String getSource(final PLItemBase item)
    {
        final String endpoint = getEndpoint(item);
        if (StringUtils.isEmpty(endpoint))
        {
            return null;
        }

        final String prefix = getPrefix(item);

        final String json = String.format("%s.json", prefix);

        final Map<String,String> uri = new HashMap<>();

        uri.put("companyID", String.valueOf(item.getCompanyID()));
        uri.put("prefix", prefix);
        uri.put("action", "scan");
        uri.put("url", item.link);

        return URI.createURL(endpoint, uri);
    }

    /**
     * Same prefix as getTarget with a "_temp" suffix, for example "pager_v1_42_temp.json".
     */
    public static File getTempTarget(final PLItemBase item)
    {
        final String name = String.format("%s_temp.json", PLOffline.getPrefix(item));

        return PLStorage.getFile(PLStorageFolderConstants.FILES, name);
    }

    public static File getTarget(final PLItemBase item)
    {
        final String name = String.format("%s.json", PLOffline.getPrefix(item));

        return PLStorage.getFile(PLStorageFolderConstants.FILES, name);
    }

    /**
     * Download request for index.html under the item's own prefix, with the same null rule as
     * getSource.
     */
    public static String getMainSource(PLItemBase item)
    {
        final String endpoint = getEndpoint(item);
        if (StringUtils.isEmpty(endpoint))
        {
            return null;
        }

        final String prefix = PLOffline.getPrefix(item);

        final String html = String.format("%s.html", prefix);

        final Map<String,String> uri = new HashMap<>();
        uri.put("companyID", String.valueOf(item.getCompanyID()));
        uri.put("prefix", prefix);
        uri.put("action", "download");
        uri.put("url", item.link);
        uri.put("file", "index.html");

        return URI.createURL(endpoint, uri);
    }

    public static File getMainTarget(PLItemBase item)
    {
        final String prefix = PLOffline.getPrefix(item);

        final String name = String.format(Locale.ENGLISH, "%s.html", prefix);

        return PLStorage.getFile(PLStorageFolderConstants.FILES, name);
    }

    public static File getMetadata(PLItemBase item)
    {
        final String prefix = PLOffline.getPrefix(item);

        final String name = String.format(Locale.ENGLISH, "%s.metadata", prefix);

        return PLStorage.getFile(PLStorageFolderConstants.FILES, name);
    }

    /**
     * The file name comes from the given prefix alone, for example prefix "abc" gives "abc.html"
     * in the FILES folder.
     */
    public static File getAccessoryTarget(final PLItemBase item, final String prefix)
    {
        final String html = String.format(Locale.ENGLISH, "%s.html", prefix);

        return PLStorage.getFile(PLStorageFolderConstants.FILES, html);
    }

    /**
     * A non-empty version is added to the name: prefix "abc" and version "3" give "abc_3.html". A
     * null or empty version gives "abc.html", matching the two-argument overload.
     */
    public static File getAccessoryTarget(final PLItemBase item, final String prefix, final String version)
    {
        final String html;

        if (!StringEx.isEmpty(version))
        {
            html = String.format(Locale.ENGLISH, "%s_%s.html", prefix, version);
        }
        else
        {
            html = String.format(Locale.ENGLISH, "%s.html", prefix);
        }

        return PLStorage.getFile(PLStorageFolderConstants.FILES, html);
    }

    public static String getAccessorySource(final PLItemBase item, final String prefix)
    {
        return getAccessorySource(item, prefix, null);
    }

    /**
     * Uses the caller's prefix rather than getPrefix. When no endpoint exists it returns that null
     * or empty endpoint unchanged.
     */
    public static String getAccessorySource(final PLItemBase item, final String prefix, final String version)
    {
        final String endpoint = getEndpoint(item);
        if (StringUtils.isEmpty(endpoint))
        {
    	    return endpoint;
    	}

        final Map<String, String> uri = new HashMap<>();

        uri.put("prefix", prefix);
        uri.put("action", "download");
        uri.put("url", item.link);
        uri.put("file", "index.html");
        uri.put("companyID", String.valueOf(item.getCompanyID()));

        if (!StringEx.isEmpty(version))
        {
            uri.put("version", version);
        }

        return URI.createURL(endpoint, uri);
    }

    /**
     * Any exception from reading the offline data is swallowed and reported as a null version.
     */
    public static String getVersion(PLItemBase item)
    {
        try
        {
            final OfflineData data = getData(item);
            if (data != null)
            {
                return data.version;
            }
        }
        catch (Exception e)
        {

        }

        return null;
    }

    public static OfflineData getData(final PLItemBase item)
    {
        return OfflineData.create(item);
    }

    public static OfflineData getData(final PLItemBase item, final File file)
    {
        return OfflineData.create(item, file);
    }

    private static int getCacheAge(final PLItemBase item)
    {
        return (int) FileEx.getAge(getMainTarget(item));
    }

    // cache time in seconds, clamped to between 10 minutes and 24 days (in milliseconds)
    private static int getCacheMaxAge(final PLItemBase item)
    {
        // Example: cacheTime 60 gives 60000, raised to 600000; cacheTime 3600 gives 3600000, kept.
        // The product is int arithmetic, so cacheTime above 2147483 wraps, and a negative result
        // is raised to 600000.
        return Math.min(2073600000, Math.max(600000, item.cacheTime * 1000));
    }

    /**
     * A non-positive age counts as expired, as does any age at or past the clamped maximum.
     */
    private static boolean isCacheAlive(final PLItemBase item)
    {
        final int age = getCacheAge(item);
        if (age <= 0)
        {
            return false;
        }
        if (age >= getCacheMaxAge(item))
        {
            return false;
        }

        return true;
    }

    /**
     * Pairs a download target file with the URL it is fetched from.
     */
    private static class HttpRequestInfo
    {
        public File target;
        public String url;
    }

    private static HttpRequestInfo getHtmlRequestInfo(final PLItemBase item, final String prefix, final String version)
    {
        final HttpRequestInfo result = new HttpRequestInfo();

        result.target = PLOffline.getAccessoryTarget(item, prefix, version);
        result.url = PLOffline.getAccessorySource(item, prefix, version);

        return result;
    }

    /**
     * Returns true when the file already exists or the request answers 200. A null response or any
     * other status returns false.
     */
    public static boolean downloadHtml(final PLItemBase item, final String prefix, final String version)
    {
        final HttpRequestInfo info = getHtmlRequestInfo(item, prefix, version);

        if (!FileEx.exists(info.target))
        {
            Log.d(TAG, "Downloading html (target=" + info.target + ", url=" + info.url + ")");

            final HttpRequest request = new HttpRequest();
            request.name = "offline html download";

            request.target = info.target;
            request.url = info.url;

            final HttpResponse response = request.eval();
            if (response == null || response.statusCode != 200)
            {
                return false;
            }
        }
        else
        {
            Log.d(TAG, "Skipped html file (target=" + info.target + ", url=" + info.url);
        }

        return true;
    }

    /**
     * Reads the offline data from the given html file. No data or no listed files counts as
     * success. The loop stops at the first failed download, and files fetched before it stay on
     * disk, so a retry skips them.
     */
    public static boolean downloadAccessoryFiles(final PLItemBase item, final File html)
    {
        final OfflineData data = getData(item, html);
        if (data == null)
        {
            return true;
        }

        if (ListsEx.isEmpty(data.files))
        {
            return true;
        }

        for (final OfflineFile file : data.files)
        {
            if (!FileEx.exists(file.target))
            {
                Log.d(TAG, "Downloading accessory file (target=" + file.target + ", url=" + file.url);

                final HttpRequest request = new HttpRequest();
                request.name = "offline file download";
                request.target = file.target;
                request.url = file.url;

                final HttpResponse response = request.eval();
                if (response == null || response.statusCode != 200)
                {
                    return false;
                }
            }
            else
            {
                Log.d(TAG, "Skipped accessory file (target=" + file.target + ", url=" + file.url);
            }
        }

        return true;
    }
}
