/*
 * Grants global permissions to a given file or folder only when the path is non-null and the unit
 * reports being OTA-updated; both methods act the same.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;

public class PLStorageInitializer {

    public static void initializeFile(File path) {
      if (path != null && UnitTypeConstants.isOtaUpdated()) {
        FileEx.setGlobalPermission(path);
      }
    }

    public static void initializeFolder(File path) {
      if (path != null && UnitTypeConstants.isOtaUpdated()) {
        FileEx.setGlobalPermission(path);
      }
    }
}
