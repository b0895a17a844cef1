/*
 * Importer for every item that PLImporterVideoMetadata supports, with one ".mp4" target requested
 * with format converted-video. When the "noconvert" experimental option reads as true, the
 * parameter exporter=false is added to the request.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.BooleanEx;

import java.util.HashMap;
import java.util.Map;

public class PLImporterVideo extends PLImporterFile {

    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return PLImporterVideoMetadata.isItemSupported(item);
    }

    private static boolean isConverted(PLItemBase item) {
        // True unless BooleanEx.valueOf reads the "noconvert" experimental option as true.
        return !BooleanEx.valueOf(item.getExperimentalOptions().get("noconvert"));
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("PelnoRoFormat", "converted-video");

        if (!isConverted(item)) {
            parameters.put("exporter", "false");
        }

        return item.getMedia().getTarget(".mp4", parameters);
    }
}
