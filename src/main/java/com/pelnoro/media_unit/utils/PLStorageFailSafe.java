/*
 * Holds one lazily created allocator for "failsafe.dat" in the DATA folder, sized 150 MiB, and
 * reports whether the unit type supports it.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.SysUtils;

import java.io.File;

public class PLStorageFailSafe extends PLStorageAllocator {
    /**
     * 157,286,400 bytes, the same amount as PLStorage's reserved free space.
     */
    private static final int FAIL_SAFE_SIZE = 150 * 1024 * 1024;

    private static PLStorageFailSafe instance;

    private PLStorageFailSafe(final File file, final int size) {
        super(file, size);
    }

    public static PLStorageFailSafe getInstance() {
        if (instance == null) {
            instance = new PLStorageFailSafe(PLStorage.getFile(PLStorageFolderConstants.DATA, "failsafe.dat"), FAIL_SAFE_SIZE);
        }

        return instance;
    }

    /**
     * False on emulators and generic Android units, true on every other unit.
     */
    public static boolean isSupported() {
        if (SysUtils.isEmulator()) {
            return false;
        }
        if (UnitTypeConstants.isGenericAndroid(UnitTypeConstants.getUnitType())) {
            return false;
        }

        return true;
    }
}
