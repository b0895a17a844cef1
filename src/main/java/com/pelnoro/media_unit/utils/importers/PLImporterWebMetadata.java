/*
 * Decides whether a website item gets a fetched metadata JSON file, and reads that file back. An
 * item qualifies only when no remote or offline importer claims it, the nometadata option is off,
 * it is a WEBSITE, and its link's domain is not a local IP address, localhost or vendor.example.
 */
package com.pelnoro.media_unit.utils.importers;

import com.pelnoro.media_unit.enums.PLItemTypeConstants;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.web.HttpUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PLImporterWebMetadata extends PLImporterMetadata {

    public static boolean isItemSupported(PLItemBase item) {
        if (item == null)
            return false;

        if (!isSupported())
            return false;

        // Remote rendering and offline capture are checked first, so those importers take
        // precedence and this one steps aside for such items.
        if (PLImporterWebRemote.isItemSupported(item))
            return false;

        if (PLImporterWebOffline.isItemSupported(item))
            return false;

        if (item.getExperimentalOptions().getBool("nometadata")) {
            return false;
        }

        if (item.type != PLItemTypeConstants.WEBSITE)
            return false;

        String domain = HttpUtils.getDomain(item.getLink());
        // An empty domain skips the host checks, so a link whose domain can't be extracted still
        // qualifies.
        if (!StringEx.isEmpty(domain)) {
            if (HttpUtils.isLocalIpAddress(domain)) {
                return false;
            }

            switch (domain) {
                case "localhost":
                case "vendor.example":
                    return false;
            }
        }

        return true;
    }

    public static TargetFile getTarget(PLItemBase item) {
        if (item == null || item.getMedia() == null)
            return null;

        return item.getMedia().getTarget("_metadata.json", "metadata");
    }

    public static JSONObject getData(PLItemBase item) {
        TargetFile target = getTarget(item);

        String dataString = FileEx.readString(target.getFile());
        // Empty content gives null without parsing; malformed JSON is printed and also gives null.
        if (!StringUtils.isEmpty(dataString)) {
            try {
                return new JSONObject(dataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static boolean isSupported() {
        return true;
    }
}
