/*
 * Identifies website items meant for offline capture and names the offline page's target file
 * together with its source URL.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLOffline;

public class PLImporterWebOfflineMetadata extends PLImporterMetadata {

    public static TargetFile getTarget(PLItemBase item) {
        // Unlike the media-based importers, this target ignores the item's media and takes its
        // name from the PLOffline target file.
        return new TargetFile(PLOffline.getTarget(item).getName(), PLOffline.getSource(item));
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null)
            return false;

        if (!isSupported())
            return false;

        if (item.type != PLItemTypeConstants.WEBSITE)
            return false;

        // Offline mode 8 enables the offline importer
        return item.getExperimentalOptions().getInt("offline") == 8;
    }

    public static boolean isSupported() {
        return true;
    }
}
