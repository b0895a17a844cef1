/*
 * Fetches the remote target of a web item, preferring a cached copy, and decodes the returned
 * stream into the public bitmap field. It then signals the job as ready whether or not the fetch
 * worked.
 */
package com.pelnoro.media_unit.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.media_unit.utils.web.WebRequest;
import com.pelnoro.shared.objects.BitmapFactoryEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.InputStream;

public class RemoteWebRendererJob extends Job<RemoteWebRendererJob>
{
    private static final String TAG = RemoteWebRendererJob.class.getName();

    public Bitmap bitmap;
    /**
     * Read only when go1 builds its request, so it must be set before the job runs.
     */
    public boolean ignoreSslErrors =false;
    private PLItemWeb object;
    private HttpResponse response;

    public RemoteWebRendererJob(PLItemWeb object) {
        this.object = object;
    }

    @Override
    public void go1() {
        try {
            // A null target or url throws here and is caught below, which leaves bitmap null.
            String url = PLImporterWebRemote.getTarget(object).url;
            Log.d(TAG, "Remote rendered : " + url);

            WebRequest request = new WebRequest();
            request.ignoreSslErrors = ignoreSslErrors;
            // The flag is copied to both the wrapper and its inner request.
            request.request.ignoreSslErrors = ignoreSslErrors;
            request.request.url = url;
            request.cacheStrategy = WebCacheStrategyConstants.CACHE_FIRST;

            response = request.get();
            if (response != null) {
                // try-with-resources closes the stream even if decoding throws.
                try (InputStream in = response.getInputStream()) {
                    // No resize for now
                    bitmap = BitmapFactoryEx.decodeStream(in, new BitmapFactory.Options());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on both success and failure, so whoever handles the ready signal must check
        // bitmap for null.
        onReadyPending();
    }
}
