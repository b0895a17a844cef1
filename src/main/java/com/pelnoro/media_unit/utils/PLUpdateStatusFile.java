/*
 * Tracks update states as marker files, where a state is on while its file exists and off once the
 * file is gone. The getters only test existence, and the setters either write "1" or delete the
 * file, so file contents are never read. The two system-update markers live in the OTA_SAFE_DATA
 * folder, while the pending-update and updating markers live in DATA.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLUpdateStatusFile {

    public static boolean isUpdatingSystem() {
        return FileEx.exists(getFileForUpdatingSystem());
    }

    public static boolean isUpdatingSystemPending() {
        return FileEx.exists(getFileForUpdatingSystemPending());
    }

    /**
     * The flag is inverted onto the file: success deletes the pending-update marker, and failure
     * creates it. So the marker means an update still has to be done.
     */
    public static void setUpdateSuccessful(boolean success) {
        if (success) {
            FileEx.deleteFile(getFileForPendingUpdate());
        }
        else {
            FileEx.createNewFile(getFileForPendingUpdate());
        }
    }

    public static File getFileForPendingUpdate() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "reboot-update.dat");
    }

    public static File getFileForUpdatingSystem() {
        return PLStorage.getFile(PLStorageFolderConstants.OTA_SAFE_DATA, "updating_system.dat");
    }

    public static File getFileForUpdatingSystemPending() {
        return PLStorage.getFile(PLStorageFolderConstants.OTA_SAFE_DATA, "updating_system_pending.dat");
    }

    public static File getFileForUpdating() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "updating.dat");
    }

    public static boolean isUpdating() {
        return FileEx.exists(getFileForUpdating());
    }

    /**
     * Returns the result of the write or delete, so callers can tell whether the marker really
     * changed.
     */
    public static boolean setUpdatingSystem(boolean updatingSystem) {
        Log.d("PLSystemAPI", "setUpdatingSystem = " + updatingSystem);
        File file = getFileForUpdatingSystem();
        if (updatingSystem) {
            return FileEx.writeString(file, "1");
        }
        else {
            return FileEx.deleteFile(file);
        }
    }

    /**
     * Works the same way as setUpdatingSystem but on the pending marker. Its parameter and log
     * text keep the updatingSystem wording.
     */
    public static boolean setUpdatingSystemPending(boolean updatingSystem) {
        Log.d("PLSystemAPI", "setUpdatingSystem = " + updatingSystem);
        File file = getFileForUpdatingSystemPending();
        if (updatingSystem) {
            return FileEx.writeString(file, "1");
        }
        else {
            return FileEx.deleteFile(file);
        }
    }

    /**
     * Unlike the two system setters, this one drops the write or delete result.
     */
    public static void setUpdating(boolean updating) {
        File file = getFileForUpdating();
        if (updating) {
            FileEx.writeString(file, "1");
        }
        else {
            FileEx.deleteFile(file);
        }
    }
}
