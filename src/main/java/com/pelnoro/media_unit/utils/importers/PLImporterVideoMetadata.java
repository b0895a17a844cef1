/*
 * Reads a movie item's sidecar JSON metadata file and derives its duration, frame size and import
 * issues from it. getTarget names the file from the item's media, and getData parses that file
 * into a JSONObjectEx. getDuration, getSize and getIssues each go through getData, and return 0,
 * null or an empty list when the item has no media, the file is absent or parsing fails.
 * isItemSupported limits the importer to items of type MOVIE.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.SizeEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PLImporterVideoMetadata extends PLImporterMetadata {

    /**
     * Accepts an item only when it is non-null, of type MOVIE, and isSupported returns true.
     */
    public static boolean isItemSupported(PLItemBase item) {
        if (item == null)
            return false;

        if (!isSupported())
            return false;

        if (item.getType() != PLItemTypeConstants.MOVIE)
            return false;

        return true;
    }

    public static TargetFile getTarget(PLItemBase item) {
        // The target pairs the suffix _metadata.json with the tag metadata; it is null when the
        // item or its media is null, so callers check it before calling getFile.
        return item != null && item.getMedia() != null ? item.getMedia().getTarget("_metadata.json", "metadata") : null;
    }

    public static JSONObjectEx getData(PLItemBase item) {
        TargetFile target = getTarget(item);
        if (target == null)
            return null;

        File file = target.getFile();
        if (FileEx.exists(file)) {
            try {
                // Malformed content raises a JSONException, which is printed and falls through to
                // null, so a caller can't tell a corrupt file from a missing one.
                JSONObject object = new JSONObject(FileEx.readString(file));
                return new JSONObjectEx(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static int getDuration(PLItemBase item) {
        // A non-zero duration already stored on the item wins and is cast to int, so the file is
        // read only when the item holds 0.
        if (item.duration != 0) {
            return (int) item.duration;
        }

        TargetFile target = getTarget(item);
        if (target == null)
            return 0;

        File file = target.getFile();
        if (FileEx.exists(file)) {
            try {
                JSONObjectEx data = getData(item);
                // A file without a duration key gives 0, the same as having no file at all.
                if (data != null && data.has("duration"))
                    return data.getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public static SizeEx getSize(PLItemBase item) {
        TargetFile target = getTarget(item);
        if (target == null)
            return null;

        File file = target.getFile();
        if (FileEx.exists(file)) {
            try {
                JSONObjectEx data = getData(item);
                // Width and height must both be present; a file with only one of them gives null
                // rather than a partial size.
                if (data != null && data.has("width") && data.has("height")) {
                    int width = data.getInt("width");
                    int height = data.getInt("height");

                    return new SizeEx(width, height);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static List<String> getIssues(PLItemBase item) {
        List<String> results = new ArrayList<>();

        TargetFile target = getTarget(item);
        if (target == null)
            return results;

        File file = target.getFile();
        if (FileEx.exists(file)) {
            // At most one issue is reported: a missing size masks a missing duration, so a file
            // lacking both lists only the video track message, and a missing file lists nothing.
            if (SizeEx.isEmpty(getSize(item))) {
                results.add("Could not find video track");
            } else if (getDuration(item) == 0) {
                results.add("No video length found");
            }
        }

        return results;
    }

    public static boolean isSupported() {
        return true;
    }
}
