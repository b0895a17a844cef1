/*
 * Gives pager items an endpoint that always points at the web-pager API, whatever
 * PLImporterWebOffline reports. It shares PLOffline's endpoint cache.
 */
package com.pelnoro.media_unit.objects;

public class PLPager extends PLOffline
{
    protected static final String API_ENDPOINT = "/api/unit/1.0/deliverWebPager.php";

    public static final String PREFIX = "pager_v1_";

    private static final String TAG = PLPager.class.getSimpleName();

    public static String getEndpoint(final PLItemBase item)
    {
        if (item.fileServers != null)
        {
            // Shares PLOffline.endpoints, so the same item id gets the same file server here as in
            // PLOffline. This static method hides PLOffline.getEndpoint rather than overriding it,
            // so calls made inside PLOffline still use PLOffline's version.
            FileServer fileServer = PLOffline.endpoints.get(item.id);

            if (fileServer == null)
            {
                fileServer = item.fileServers.getAny();

                PLOffline.endpoints.put(item.id, fileServer);
            }

            if (fileServer != null)
            {
                return fileServer.getFullHostname() + "/" + API_ENDPOINT;
            }
        }

        return null;
    }
}
