/*
 * Image item that adds a position rectangle from its JSON and prefers a pre-resized copy of its
 * file when one exists on disk.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.importers.PLImporterImageMetaData;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.RectEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLItemImage extends PLItemBase {
    public RectEx pos;

    public PLItemImage(JSONObjectEx obj) {
        super(obj);
    }

    private File getResizedFile() {
        // Example: base file /f/img with output size 1920 by 1080 gives /f/img_1920_1080.
        return new File(String.format(Locale.ENGLISH, "%s_%d_%d", new Object[]{getBaseFile(), Integer.valueOf(this.outWidth), Integer.valueOf(this.outHeight)}));
    }

    public File getFile() {
        if (getResizedFile().exists()) {
            return getResizedFile();
        }
        return getBaseFile();
    }

    @Override
    public void onDataJSON(JSONObjectEx item) {
        super.onDataJSON(item);
        try {
            this.pos = RectEx.createFromJSON(item.getJSONObject("pos"));
        } catch (Exception e) {
        }
    }

    @Override
    public List<String> getIssues() {
        List<String> warnings = new ArrayList<>();
        // Metadata issues are listed before the base item's issues.
        warnings.addAll(PLImporterImageMetaData.getIssues(this));
        warnings.addAll(super.getIssues());
        return warnings;
    }
}
