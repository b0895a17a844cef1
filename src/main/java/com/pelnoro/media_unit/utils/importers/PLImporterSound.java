/*
 * Importer for SOUND items with one target, the media's ".mp3" file of kind "converted-audio". It
 * returns no target when the item or its media is null.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterSound extends PLImporterFile {
    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return item.getType() == PLItemTypeConstants.SOUND;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        return item.getMedia().getTarget(".mp3", "converted-audio");
    }
}
