/*
 * Records whether the boot succeeded as the presence of success.dat in the DATA folder:
 * setBootSuccessful creates or deletes the file, and isBootSuccessful checks that it exists.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLBootStatusFile {
    public static boolean isBootSuccessful()
    {
        return getFileForSuccessfulBoot().exists();
    }
    private static File getFileForSuccessfulBoot()
    {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "success.dat");
    }
    public static void setBootSuccessful(boolean isSuccessful)
    {
        if (isSuccessful)
            FileEx.createNewFile(getFileForSuccessfulBoot());
        else
            FileEx.deleteFile(getFileForSuccessfulBoot());
    }
}
