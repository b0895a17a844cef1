/*
 * Collects the set of files to download for an offline copy of a website item: the offline page
 * itself, the pager's main page, and each resource listed in the item's offline data. Support is
 * delegated to the offline metadata class, which requires the offline option to equal 8.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.OfflineData;
import com.pelnoro.media_unit.objects.OfflineFile;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLOffline;
import com.pelnoro.media_unit.objects.PLPager;
import com.pelnoro.shared.objects.ListsEx;

import java.util.HashSet;
import java.util.Set;

public class PLImporterWebOffline extends PLImporterFile {
    public static boolean isSupported() {
        return PLImporterWebOfflineMetadata.isSupported();
    }

    public static boolean isItemSupported(PLItemBase item) {
        return PLImporterWebOfflineMetadata.isItemSupported(item);
    }

    public static Set<TargetFile> getTargets(PLItemBase item) {
        Set<TargetFile> files = new HashSet<>();

        OfflineData data = PLOffline.getData(item);

        // Both page entries are added even when no offline data exists; the HashSet drops
        // duplicates whose name and url both match, through TargetFile.equals and hashCode.
        files.add(new TargetFile(PLOffline.getTarget(item), PLOffline.getSource(item)));
        files.add(new TargetFile(PLPager.getMainTarget(item), PLPager.getMainSource(item)));

        if (data != null && !ListsEx.isEmpty(data.files)) {
            for (OfflineFile file : data.files) {
                files.add(new TargetFile(file.target.getName(), file.url));
            }
        }

        return files;
    }
}
