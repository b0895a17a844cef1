/*
 * Metadata importer for IPPAPP items and reader of the "_metadata.json" file it produces.
 * isAvailable checks that the file is on disk. isStatic and isOpaque parse the file and read one
 * boolean each, caching the answer per file. PLImporterQuicknoteDynamic and
 * PLImporterQuicknotePreview use isAvailable and isStatic to choose between them.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PLImporterQuicknoteMetadata extends PLImporterMetadata {

    private static final String TAG = PLImporterQuicknoteMetadata.class.getSimpleName();

    /**
     * Static maps shared by every caller and keyed by the metadata File. No entry is ever removed,
     * so a flag read once keeps its value in this process even if the file later changes.
     */
    private static final Map<File, Boolean> cacheIsStatic = new HashMap<>();
    private static final Map<File, Boolean> cacheIsOpaque = new HashMap<>();


    public static boolean isSupported() {
        return true;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        return item.getMedia().getTarget("_metadata.json", "metadata");
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;

        return item.type == PLItemTypeConstants.IPPAPP;
    }

    /**
     * Is quicknote static (based on quicknote metadata.json)
     */
    public static boolean isStatic(PLItemBase item) {

        try {
            TargetFile target = PLImporterQuicknoteMetadata.getTarget(item);
            if (target != null) {
                File file = target.getFile();
                // When the file is not yet on disk, false is returned and nothing is cached, so a
                // call made after the import reads the real value.
                if (file.exists()) {

                    if (cacheIsStatic.containsKey(file)) {
                        return Boolean.TRUE.equals(cacheIsStatic.get(file));
                    } else {
                        String text = FileEx.readString(file);
                        JSONObjectEx data = new JSONObjectEx(new JSONObject(text));
                        boolean value = data.getBoolean("static");
                        cacheIsStatic.put(file, value);

                        return value;
                    }
                }
            }
        } catch (JSONException ex) {
            // A JSONException raised while building or reading the JSON is printed and answered
            // false, with no cache entry.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Works like isStatic, reading the "opaque" flag into its own cache.
     */
    public static boolean isOpaque(PLItemBase item) {

        try {
            TargetFile target = PLImporterQuicknoteMetadata.getTarget(item);
            if (target != null) {
                File file = target.getFile();
                if (file.exists()) {

                    if (cacheIsOpaque.containsKey(file)) {
                        return Boolean.TRUE.equals(cacheIsOpaque.get(file));
                    } else {
                        String text = FileEx.readString(file);
                        JSONObjectEx data = new JSONObjectEx(new JSONObject(text));
                        boolean value = data.getBoolean("opaque");
                        cacheIsOpaque.put(file, value);

                        return value;
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isAvailable(PLItemBase item) {
        TargetFile target = PLImporterQuicknoteMetadata.getTarget(item);
        // The target is null when the item or its media is null, which makes the result false.
        return target != null && target.getFile().exists();
    }
}
