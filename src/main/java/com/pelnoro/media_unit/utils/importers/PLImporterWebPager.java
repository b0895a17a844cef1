/*
 * Collects the files for a paged capture of a website item: the pager target with its source, plus
 * each file listed in the pager's data, with duplicates removed by the set. Its static methods
 * hide the offline importer's methods rather than override them, so callers must name this class
 * to get pager behaviour.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.OfflineData;
import com.pelnoro.media_unit.objects.OfflineFile;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLPager;
import com.pelnoro.shared.objects.ListsEx;

import java.util.HashSet;
import java.util.Set;

public class PLImporterWebPager extends PLImporterWebOffline {
    public static boolean isSupported() {
        return PLImporterWebPagerMetadata.isSupported();
    }

    public static boolean isItemSupported(PLItemBase item) {
        return PLImporterWebPagerMetadata.isItemSupported(item);
    }

    public static Set<TargetFile> getTargets(PLItemBase item) {
        Set<TargetFile> files = new HashSet<>();

        OfflineData data = PLPager.getData(item);

        files.add(new TargetFile(PLPager.getTarget(item), PLPager.getSource(item)));

        if (data != null && !ListsEx.isEmpty(data.files)) {
            for (OfflineFile file : data.files) {
                // Passing file.target selects the File constructor, which keeps only the name,
                // giving the same entry as the offline importer's explicit getName call.
                files.add(new TargetFile(file.target, file.url));
            }
        }

        return files;
    }
}
