/*
 * Metadata importer for IMAGE items, whose target is the media's "_metadata.json" file of kind
 * "metadata". getIssues works only once that file is on disk. It reads the parsed data's "mime"
 * field through getData and reports a message when the type is not PNG, JPG, JPEG, BMP or GIF. If
 * the file is missing or has no mime field, the list of issues is empty.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLItemImage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.MimeTypeConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLImporterImageMetaData extends PLImporterMetadata {


    /**
     * Uses getType(), not the type field, and applies no isSupported gate.
     */
    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;

        PLItemTypeConstants type = item.getType();
        return type == PLItemTypeConstants.IMAGE;
    }

    public static TargetFile getTarget(PLItemBase image) {
        if (image == null) return null;
        if (image.getMedia() == null) return null;

        return image.getMedia().getTarget("_metadata.json", "metadata") ;
    }

    /**
     * Returns null when there is no target or the file is not on disk. Otherwise it passes on
     * whatever JSONObjectEx.tryParse yields.
     */
    private static JSONObjectEx getData(PLItemImage item) {
        TargetFile target = getTarget(item);
        if (target != null) {
            File targetFile = target.getFile();
            if (FileEx.exists(targetFile)) {
                return JSONObjectEx.tryParse(targetFile);
            }
        }

        return null;
    }

    /**
     * A value that MimeTypeConstants.get cannot map gives null and therefore false. So does any
     * recognised constant outside the five cases, which falls out of the switch.
     */
    private static boolean isMimeSupported(String mimeValue) {
        MimeTypeConstants mimeType = MimeTypeConstants.get(mimeValue);
        if (mimeType != null) {
            switch (mimeType) {
                case PNG:
                case JPG:
                case JPEG:
                case BMP:
                case GIF:
                    return true;
            }
        }
        return false;
    }

    /**
     * Read or parse errors are printed and turned into one generic issue, so callers always get a
     * list. Example: mime "x" is not recognised, so the issue reads "No supported image type found
     * in metadata structure (found x)".
     */
    public static List<String> getIssues(PLItemImage item) {
        List<String> issues = new ArrayList<>();
        try {
            JSONObjectEx data = getData(item);
            if (data != null) {
                // only worry about mime type if metadata was found
                if (data.has("mime")) {
                    String mimeValue = data.getString("mime");
                    if (!isMimeSupported(mimeValue)) {
                        issues.add(String.format(
                                Locale.ENGLISH,
                                "No supported image type found in metadata structure (found %s)",
                                mimeValue));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            issues.add("No supported image type found (unknown error occurred)");
        }
        return issues;
    }
}
