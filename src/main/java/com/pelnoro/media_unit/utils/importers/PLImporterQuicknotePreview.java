/*
 * Importer for static quicknotes: an IPPAPP item whose metadata file exists and whose isStatic
 * answer is true needs a "_preview.png" target of kind "preview".
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterQuicknotePreview extends PLImporterFile {
    public static boolean isSupported() {
        return true;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        return item.getMedia().getTarget("_preview.png", "preview");
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return item.type == PLItemTypeConstants.IPPAPP
                    && PLImporterQuicknoteMetadata.isAvailable(item)
                    && PLImporterQuicknoteMetadata.isStatic(item);
    }

    public static boolean isAvailable(PLItemBase item) {
        // True only when the preview file already exists. Short-circuiting means exists() is
        // reached only for supported items.
        return isItemSupported(item)
                && PLImporterQuicknoteMetadata.isStatic(item)
                && getTarget(item).exists();
    }
}
