/*
 * Item for a locally stored HTML page with mobileDisabled set, whose file lives in the files
 * folder under a name built from its ids.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.Locale;

public class PLItemHtml extends PLItemWeb {
    public HtmlCropData cropData;

    public PLItemHtml(JSONObjectEx obj) {
        super(obj);
        this.mobileDisabled = true;
    }

    @Override
    public File getBaseFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, getBaseFileName());
    }

    public String getBaseFileName() {
        // Example: id 7, objectID "a" and fileID "b" give "7_a_b.html"; Locale.ENGLISH keeps the
        // digits ASCII.
        return String.format(Locale.ENGLISH, "%d_%s_%s.html", Integer.valueOf(this.id), this.objectID, this.fileID);
    }
}
