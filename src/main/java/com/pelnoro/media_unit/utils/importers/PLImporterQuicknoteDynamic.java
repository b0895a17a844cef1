/*
 * Importer for IPPAPP items whose quicknote metadata file exists and whose isStatic answer is
 * false. PLImporterQuicknotePreview takes the items with a true answer, so at most one of the two
 * applies to an item. Its targets are a "_dynamic.html" page, requested with format html and the
 * current realm, plus one image target for each additional file that has media.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLAdditionalFile;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ListsEx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PLImporterQuicknoteDynamic extends PLImporterFile {
    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        PLItemTypeConstants type = item.type;

        // Requires the metadata file on disk, so neither quicknote file importer claims the item
        // until PLImporterQuicknoteMetadata's target exists.
        return type == PLItemTypeConstants.IPPAPP
                && PLImporterQuicknoteMetadata.isAvailable(item) && !PLImporterQuicknoteMetadata.isStatic(item);
    }

    public static Set<TargetFile> getTargets(PLItemBase item) {
        Set<TargetFile> targets = new HashSet<>();

        TargetFile target = getTarget(item);
        if (target != null) {
            targets.add(target);
        }

        if (!CollectionsEx.isEmpty(item.additionalFiles)) {
            // trimNull drops the additional files whose getTargetForChild returned null because
            // they had no media.
            targets.addAll(ListsEx.trimNull(ListsEx.transform(item.additionalFiles, PLImporterQuicknoteDynamic::getTargetForChild)));
        }

        return targets;
    }

    public static TargetFile getTargetForChild(PLAdditionalFile additionalFile) {
        if (additionalFile == null) return null;
        if (additionalFile.media == null) return null;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("PelnoRoFormat", "image");

        // An empty suffix is passed, so the image format comes only through the PelnoRoFormat
        // parameter.
        return additionalFile.media.getTarget("", parameters);
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("PelnoRoFormat", "html");
        // The realm is read from the PLResponse instance each time a target is built.
        parameters.put("realm", PLResponse.getRealm(PLResponse.getInstance()));

        return item.getMedia().getTarget("_dynamic.html", parameters);
    }
}
