/*
 * Manages one file of a fixed size. alloc creates the file and its parent folders if they are
 * missing and fills an empty file with size bytes. create does this only for a missing file, clear
 * deletes the file, and truncate replaces an existing file with an empty one. Every method catches
 * and prints exceptions instead of throwing, so callers get no failure signal.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLStorageAllocator {

    static private final String TAG = PLStorageAllocator.class.getSimpleName();

    private final int size;
    private final File file;

    protected PLStorageAllocator(final File file, final int size) {
        this.file = file;
        this.size = size;
    }

    public void alloc() {
        try {
            if (!FileEx.exists(file)) {
                FileEx.mkdirs(file.getParentFile());
                FileEx.createNewFile(file);
            }

            // An existing non-empty file is left as it is, so alloc does not resize a file made
            // earlier with another size.
            if (FileEx.length(file) == 0) {
                Log.d(TAG, "Allocating " + file.getAbsolutePath());
                FileEx.writeEmpty(file, size);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void create() {
        try {
            if (!FileEx.exists(file)) {
                Log.d(TAG, "Creating " + file.getAbsolutePath());
                alloc();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            if (FileEx.exists(file)) {
                FileEx.deleteFile(file);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void truncate() {
        try {
            Log.d(TAG, "Truncating " + file.getAbsolutePath());
            if (FileEx.exists(file)) {
                FileEx.deleteFile(file);
                // After this the file exists with zero length, so a later alloc fills it again to
                // size.
                FileEx.writeString(file, "");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
