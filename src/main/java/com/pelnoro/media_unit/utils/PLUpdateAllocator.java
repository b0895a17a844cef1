/*
 * Lazily creates a single PLStorageAllocator over DATA/updatesafe.dat with UPDATE_SAFE_SIZE bytes.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;

import java.io.File;

public class PLUpdateAllocator extends PLStorageAllocator {
    /**
     * 1024 * 1024 * 150 equals 157286400 bytes, which is 150 MiB.
     */
    private static final int UPDATE_SAFE_SIZE = 1024 * 1024 * 150;

    private static PLUpdateAllocator instance;

    private PLUpdateAllocator(File file, int size) {
        super(file, size);
    }

    public static PLUpdateAllocator getInstance() {
        if (instance == null) {
            instance = new PLUpdateAllocator(PLStorage.getFile(PLStorageFolderConstants.DATA, "updatesafe.dat"), UPDATE_SAFE_SIZE);
        }

        return instance;
    }
}
