/*
 * Importer for IMAGE items, whose single target is requested from the item's media with suffix
 * "_image" and kind "png", or is null when the item or media is missing.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLAdditionalFile;
import com.pelnoro.media_unit.objects.PLItemBase;

import java.io.File;

public class PLImporterImage extends PLImporterFile {
    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return item.type == PLItemTypeConstants.IMAGE;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        return item.getMedia().getTarget("_image", "png");
    }

    /**
     * PLImporterFile's reflection looks up only the PLItemBase overloads, so this overload and
     * isSupported(PLAdditionalFile) are reached only by direct calls.
     */
    public static File getTarget(PLAdditionalFile additionalFile) {
        return additionalFile.getFile();
    }

    public static boolean isSupported(PLAdditionalFile additionalFile) {
        // Support for an additional file depends only on its useFileServer flag.
        return additionalFile.useFileServer;
    }
}
