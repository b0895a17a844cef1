/*
 * Treats website items with the pager option set as pager captures; it inherits the offline
 * metadata target and isSupported, and replaces only the item check.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;

public class PLImporterWebPagerMetadata extends PLImporterWebOfflineMetadata {
    public static boolean isItemSupported(PLItemBase item) {
        if (item == null)
            return false;

        if (!isSupported())
            return false;

        if (item.type != PLItemTypeConstants.WEBSITE)
            return false;

        return item.getExperimentalOptions().getBool("pager");
    }
}
