/*
 * Importer for PDF and OFFICE items whose targets come from the item's children rather than the
 * item. Each child with media contributes a ".png" target of kind "pdf-image", so the item stays
 * pending until every such child image exists.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLChild;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.ListsEx;

import java.util.HashSet;
import java.util.Set;

public class PLImporterPdf extends PLImporterFile {
    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return item.type == PLItemTypeConstants.PDF || item.type == PLItemTypeConstants.OFFICE;
    }

    /**
     * One target per child of the item that has media, requested by getTargets so that each child's image is
     * checked on its own.
     */
    public static Set<TargetFile> getTargets(PLItemBase item) {
        // Reads item.children without a null check on item, so it relies on callers having passed
        // isItemSupported first. The HashSet also merges equal targets.
        Set<TargetFile> targets = new HashSet<>(ListsEx.transform(item.children, PLImporterPdf::getTargetForChild));
        // Children without media map to null. Removing the null keeps isPending's filter from
        // calling exists() on a null target.
        targets.remove(null);
        return targets;
    }

    public static TargetFile getTargetForChild(PLChild child) {
        if (child == null) return null;
        if (child.getMedia() == null) return null;

        return child.getMedia().getTarget(".png", "pdf-image");
    }
}
