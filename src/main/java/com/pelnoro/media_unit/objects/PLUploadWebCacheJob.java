/*
 * Zips everything under the web disk cache folder into a timestamped archive in CACHE and passes
 * it to onFile. Jobs of this class run on their own single-thread executor instead of the base
 * one, so archives are built one at a time.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.ZipUtils;
import com.pelnoro.media_unit.utils.web.WebDiskCache;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class PLUploadWebCacheJob extends PLUploadJob<PLUploadWebCacheJob> {

    /**
     * Static, so every instance shares it. One thread means only one archive is built at a time.
     */
    private static final Executor webCacheExecutor = ExecutorsEx.newSingleThreadExecutor();

    @Override
    protected Executor getExecutor() {
        return webCacheExecutor;
    }

    public PLUploadWebCacheJob(String url) {
        super();
        this.url = url;
        this.extension = "zip";
        Log.d(getClass().getName(), "Uploading to " + url);
    }
    
    @Override
    protected void go1() {

        try {
            file = PLStorage.getFile(PLStorageFolderConstants.CACHE,"archive_" + System.currentTimeMillis() + ".zip");
            FileEx.mkdirs(file.getParentFile());

            Log.d(getClass().getName(), "Compressing");

            // Both filters accept everything, so all files in the folder and its subdirectories
            // are included.
            ZipUtils.zip(file, new ArrayList<>(FileUtils.listFiles(WebDiskCache.getFolder(), new IOFileFilter() {
                @Override
                public boolean accept(File file) {
                    return true;
                }

                @Override
                public boolean accept(File dir, String name) {
                    return true;
                }
            }, TrueFileFilter.INSTANCE)));

            Log.d(getClass().getName(), "Compress finished");

            onFile(file);
        } catch(Exception e) {
            e.printStackTrace();
            go3();
        }


    }
}
