/*
 * Runs web cache upkeep in the background on one single-thread executor that every instance
 * shares, since the field is static. The steps run in a fixed order: compact the disk cache
 * database, purge legacy data, purge redundant files, then refresh the stored user certificates.
 * The job reports ready through onReadyPending only after the certificate step ends, either inside
 * the certificate callback or at once when the system API is unavailable.
 */
package com.pelnoro.media_unit.utils.web;

import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.Executor;

public class WebCacheWarmUpJob extends Job<WebCacheWarmUpJob> {

    private static final String TAG = WebCacheWarmUpJob.class.getName();
    /**
     * Static, so warm-up runs from several instances queue one after another instead of touching
     * the cache folder at the same time.
     */
    private static final Executor purgeExecutor = ExecutorsEx.newSingleThreadExecutor();

    @Override
    protected void go1() {
        try {
            ThreadEx.runOnExecutor(purgeExecutor, () -> {
                //compact the disk cache database
                final WebCache webCache = WebCache.getInstance();
                // WebCache.getInstance() can return null, and then compaction is skipped while the
                // purges still run.
                if (webCache != null) {
                    webCache.getDisk().compact();
                }


                Log.d(TAG, "Load.3");
                //purge legacy data of the web cache
                WebCachePurger.purgeLegacy();

                Log.d(TAG, "Load.4");
                //purge all redundant files of the web cache
                WebCachePurger.purgeRedundantFiles();

                Log.d(TAG, "Load.5");
                if (PLSystemAPI.isAvailable()) {
                    // Readiness is reported from inside this callback, so the job stays pending
                    // until the certificates arrive.
                    PLSystemAPI.getUserCerts(new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d(TAG, "Warmed up web cache with " + (value != null ? value.length() : 0) + " bytes of certificates");
                            // Both a null and an empty value delete user-certs.json, so a stale
                            // copy never outlives an empty answer; any other value overwrites the
                            // file.
                            if (!StringEx.isEmpty(value)) {
                                //cache the certs
                                FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "user-certs.json"), value);
                            } else {
                                //remove the certs
                                FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "user-certs.json"));
                            }
                            onReadyPending();
                        }
                    });
                } else {
                    onReadyPending();
                }

            }, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
