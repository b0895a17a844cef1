/*
 * Job that extracts bundled assets into the ASSETS storage folder, keyed to the app's build
 * number. go1() extracts when forced is set, the stored build differs or the folder is missing,
 * then calls onReadyPending().
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.VersionEx;

import java.io.File;

public class PLAssets extends Job<PLAssets> {

    public static File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "assets_read");
    }

    private static final String TAG = PLAssets.class.getName();

    /**
     * Set to true to extract even when the stored build matches.
     */
    public boolean forced = false;

    @Override
    protected void go1() {

        try {

            BuildConfigEx.isDebug();

            // assets are extracted again when the build number changes
            int cacheBuild = VersionEx.getBuildNumber(PackageManagerEx.getVersion());
            if (forced || FileEx.readLong(PLAssets.getFile(), -1) != cacheBuild || !FileEx.exists(PLStorage.getFolder(PLStorageFolderConstants.ASSETS))) {
                if (AssetsEx.extractTo(PLStorage.getFolder(PLStorageFolderConstants.ASSETS))) {
                    // Stored only after a successful extraction, so a failed one is retried on the
                    // next run.
                    FileEx.writeLong(PLAssets.getFile(), cacheBuild);
                    Log.d(TAG, "Assets extracted to " + PLStorage.getFolder(PLStorageFolderConstants.ASSETS).getAbsolutePath());
                }
            }

        } catch (Exception | Error e) {
            // Exceptions and Errors are only printed, so onReadyPending() still runs.
            e.printStackTrace();
        }

        onReadyPending();
    }


}
