package com.pelnoro.shared.objects;

import android.os.Build;
import android.os.Environment;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;

import java.io.File;

public class EnvironmentEx {
    public static File getExternalStorageDirectory() {
        return getExternalStorageDirectory(false);
    }

    public static File getLegacyStorageDirectory() {
        return getExternalStorageDirectory(true);
    }

    /**
     * Checked in order. Store builds always use the internal files dir. On API 20–23 an existing
     * "pelnoro" persistent folder wins. Non-legacy calls on API 25+ use DATA. Everything else,
     * including API 24, gets the public external root.
     */
    public static File getExternalStorageDirectory(boolean isLegacy) {
        if (PackageManagerEx.isStoreVersion()) {
            return ContextEx.getInstance().getFilesDir();
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (PLStorage.getFolder(PLStorageFolderConstants.PERSISTENT_DATA,"pelnoro").exists()) {
                return PLStorage.getFolder(PLStorageFolderConstants.PERSISTENT_DATA);
            }
        }
        if (!isLegacy && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return PLStorage.getFolder(PLStorageFolderConstants.DATA);
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * False only on API 20–23 when the "pelnoro" persistent folder exists, the same case where the
     * persistent folder is returned above.
     */
    public static boolean isExternalStorageAvailable() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !PLStorage.getFolder(PLStorageFolderConstants.PERSISTENT_DATA,"pelnoro").exists();
    }
}
