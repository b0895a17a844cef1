/*
 * Downloads an offline web package for an item in stages: a JSON file into a temporary target,
 * then the HTML and accessory files for the item's version. Only when every stage succeeds are the
 * versioned accessory and the temporary JSON copied to their final, unversioned targets. A failure
 * at any stage leaves the previous final targets untouched. onReadyPending ends the job whether
 * the download worked or not.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLOffline;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.net.HttpURLConnection;

public class PLWebOfflineRendererJob extends Job<PLWebOfflineRendererJob> {

    private static final String TAG = PLWebOfflineRendererJob.class.getSimpleName();

    // ~~~~ Attributes ~~~~

    public PLItemBase object;

    // ~~~~ Constructor ~~~~

    public PLWebOfflineRendererJob(PLItemBase object) {
        this.object = object;
    }

    // ~~~~ Methods ~~~~

    @Override
    protected void go1() {
        try {
            // Removes any leftover temporary file so that an earlier partial download is not
            // mistaken for this one.
            FileEx.deleteFile(PLOffline.getTempTarget(object));

            Log.d(TAG, "Downloading json (target=" + PLOffline.getTarget(object) + ", url=" + PLOffline.getSource(object) + ")");
            String prefix = PLOffline.getPrefix(object);
            HttpRequest httpJson = new HttpRequest ();
            httpJson.name = "offline json download";
            httpJson.target = PLOffline.getTempTarget(object);
            httpJson.url = PLOffline.getSource(object);

            HttpResponse response = httpJson.eval();
            // Only an HTTP 200 response continues. A null response or any other status skips
            // straight to onReadyPending.
            if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                String version = PLOffline.getVersion(object);
                // An empty version stops the chain, because the HTML and accessory paths are built
                // from it.
                if (StringEx.isEmpty(version) == false) {
                    if (PLOffline.downloadHtml (object, prefix, version) == true) {
                        if (PLOffline.downloadAccessoryFiles (object, httpJson.target) == true) {
                            // Copies are promoted only after every download has succeeded, with
                            // the temporary file deleted last. If any download step returns false,
                            // the temporary file stays and the final targets keep their old
                            // content.
                            FileEx.copyFile(PLOffline.getAccessoryTarget(object, prefix, version), PLOffline.getAccessoryTarget(object, prefix));
                            FileEx.copyFile(PLOffline.getTempTarget(object), PLOffline.getTarget(object));
                            FileEx.deleteFile(PLOffline.getTempTarget(object));
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after success, after a failed stage and after a caught exception, so the
        // renderer's listener is notified in each of those cases.
        onReadyPending();
    }
}
