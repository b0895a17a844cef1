/*
 * Writes a list of files into a new zip at target, streaming each through a 32 KB buffer. Any
 * failure is rethrown as a RuntimeException, and a partly written target may remain.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.shared.objects.ListsEx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final int BUFFER = 32768;

    public static void zip(File target, File[] files) {
        ZipUtils.zip(target, ListsEx.of(files));
    }

    public static void zip(File target, List<File> files) {
        try (FileOutputStream out = new FileOutputStream(target);
             ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(out))) {

            byte data[] = new byte[BUFFER];
            for (File file : files) {
                try (FileInputStream in = new FileInputStream(file);
                     BufferedInputStream origin = new BufferedInputStream(in, BUFFER)) {

                // Entries are named by file name only, so two files with the same name in
                // different directories give a duplicate entry, which ZipOutputStream rejects with
                // an exception.
                ZipEntry entry = new ZipEntry(file.getName());
                stream.putNextEntry(entry);

                int count;
                // read returns -1 at end of file; count may be smaller than BUFFER on the last
                // chunk.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    stream.write(data, 0, count);
                }
                origin.close();
                stream.closeEntry();
                }
            }
            stream.finish();
            stream.close();
        } catch(Exception ex) {
            // Wrapping makes callers see IO failures as unchecked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
