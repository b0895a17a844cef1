/*
 * Importer that requests a ".vtt" captions target for MOVIE items carrying a "captions"
 * experimental option. The option's value is passed on as the lang parameter.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;

import java.util.HashMap;
import java.util.Map;

public class PLImporterVideoCaptions extends PLImporterFile {
    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;
        if (item.getType() != PLItemTypeConstants.MOVIE) return false;
        // Only the key's presence is tested, so a key with any value enables captions, and
        // getTarget passes that value into lang unchecked.
        if (!item.getExperimentalOptions().containsKey("captions")) return false;

        return true;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null) return null;
        if (item.getMedia() == null) return null;

        // For example, captions=en asks for a ".vtt" target with PelnoRoFormat=vtt and lang=en.
        String language = item.getExperimentalOptions().get("captions");

        Map<String, String> parameters = new HashMap<>();
        parameters.put("PelnoRoFormat", "vtt");
        parameters.put("lang", language);

        return item.getMedia().getTarget(".vtt", parameters);
    }
}
