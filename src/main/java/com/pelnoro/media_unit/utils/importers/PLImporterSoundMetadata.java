/*
 * Metadata importer for SOUND items, whose "_metadata.json" target feeds duration lookup and issue
 * reporting. getDuration prefers the item's own duration and otherwise reads "duration" from the
 * file parsed by getData. getIssues reports an issue when the metadata file exists but getDuration
 * still gives zero.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PLImporterSoundMetadata extends PLImporterMetadata {
    public static boolean isSupported() {
        return true;
    }

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null) return false;
        if (!isSupported()) return false;

        return item.getType() == PLItemTypeConstants.SOUND;
    }

    public static TargetFile getTarget(PLItemBase item) {
        // Has no null check on item, so a null item throws here, and getData, getDuration and
        // getIssues all need a non-null item.
        if (item.getMedia() == null) return null;
        return item.getMedia().getTarget("_metadata.json", "metadata");
    }

    /**
     * Returns null when there is no target, the file is absent or parsing throws a JSONException,
     * which is printed.
     */
    public static JSONObjectEx getData(PLItemBase item) {
        TargetFile target = getTarget(item);
        if (target == null) return null;
        File jsonFile = target.getFile();
        if (FileEx.exists(jsonFile)) {
            try {
                return new JSONObjectEx(new JSONObject(FileEx.readString(jsonFile)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    public static int getDuration(PLItemBase item) {
        // Any non-zero value on the item wins without reading the file.
        if (item.duration != 0)
            return (int) item.duration;

        TargetFile target = getTarget(item);
        if (target != null && FileEx.exists(target.getFile())) {
            try {
                JSONObjectEx data = getData(item);
                if (data != null) {
                    if (data.has("duration")) {
                        return data.getInt("duration");
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Zero stands for unknown length: no file, no data or no "duration" field all end here.
        return 0;
    }

    public static List<String> getIssues(PLItemBase item) {
        List<String> issues = new ArrayList<>();

        TargetFile target = getTarget(item);
        if (target != null && FileEx.exists(target.getFile())) {
            // Example: item.duration is 0 and the file has no "duration" field, so getDuration
            // returns 0 and the issue is added. With no metadata file, no issue is reported.
            if (getDuration(item) == 0) {
                issues.add("No audio length found");
            }
        }

        return issues;
    }
}
