/*
 * Takes up free space in the files folder with numbered fill_0, fill_1, ... files until only
 * PLStorage's reserved amount remains, and releases that space again. fill returns the bytes of
 * all fill files it walks past, including ones already present. unfill deletes fill files in index
 * order up to the first missing index, then removes the FILL folder.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class PLStorageFiller {

    public static long fill() {
        long reserved = 0;
        int i = 0;

        try {
            // Free space is read again on each round, so the loop stops once it is at or below the
            // 150 MiB reserve; an existing fill file is counted but not rewritten.
            while (PLStorage.getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath())) > PLStorage.getReservedFreeSpace()) {
                final File fill = PLStorage.getFile(PLStorageFolderConstants.FILES, String.format(Locale.ENGLISH, "fill_%d", i));

                if (!fill.exists()) {
                    FileEx.mkdirs(fill.getParentFile());
                    FileEx.createNewFile(fill);

                    long size = PLStorage.getAvailableSize(new File(PLStorage.getFolderForFiles().getAbsolutePath())) - PLStorage.getReservedFreeSpace();

                    // Each file is capped at 100 MiB, which also keeps the int cast in range; e.g.
                    // 400 MiB free gives fill_0 and fill_1 of 100 MiB and fill_2 of 50 MiB.
                    if (size > 100 * 1024 * 1024) {
                        size = 100 * 1024 * 1024;
                    }

                    FileEx.writeEmpty(fill, (int)size);
                }

                reserved += fill.length();

                i++;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return reserved;
    }

    public static long unfill() {
        long result = 0;
        int i = 0;

        try {
            while (true) {
                final File fill = PLStorage.getFile(PLStorageFolderConstants.FILES, String.format(Locale.ENGLISH, "fill_%d", i));

                // A gap in the numbering ends the loop, so fill files with higher indexes are not
                // deleted.
                if (!fill.exists()) {
                    break;
                }

                result += fill.length();

                FileEx.deleteFile(fill);

                i++;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            FileUtils.deleteDirectory(PLStorage.getFolder(PLStorageFolderConstants.FILL));
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
