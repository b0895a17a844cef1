/*
 * Sends a GET to the sync server's versioned ping URL, records success and always completes the
 * job.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.util.Locale;

public class PLPingJob extends Job<PLPingJob>
{
    private String getURL()
    {
        return String.format(Locale.ENGLISH, "%s/api/unit/%s/ping.JSON.php", PLConfig.getSyncServer(), PLConfig.getSyncVersion());
    }

    @Override
    protected void go1()
    {
        try
        {
            final String url = getURL();

            final HttpRequest request = new HttpRequest();
            request.name = "ping";
            request.url = url;

            // Any non-zero status code sets success, not only 200. An exception leaves isSuccess
            // as it was.
            this.isSuccess = HttpResponse.getStatusCode(HttpResponse.getResponse(request)) != 0;
        }
        catch (Exception e)
        {
        }

        // Called after the try block, so listeners are notified on failure too.
        this.onReadyPending();
    }
}
