/*
 * Video item that defaults to contain scaling, works out its on-screen size from the file's
 * metadata, and keeps its file as an mp4 named by object id in the files folder.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLScaleModeConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoMetadata;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.SizeEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLItemMovie extends PLItemBase {
    public PLItemMovie(JSONObjectEx obj) {
        super(obj);
    }

    @Override
    public void onDataJSON(JSONObjectEx item) {
        super.onDataJSON(item);
        if (this.scaleMode == null) {
            this.scaleMode = PLScaleModeConstants.CONTAIN;
        }
        if (this.length > 0) {
            // A positive length gets one extra unit, e.g. 30 becomes 31; zero or a negative length
            // is left alone.
            this.length++;
        }
    }

    public SizeEx getViewport() {
        // Falls back to the declared width and height when metadata gives an empty size, then fits
        // that size into the output size using the scale mode.
        SizeEx realSize = PLImporterVideoMetadata.getSize(this);
        if (SizeEx.isEmpty(realSize)) {
            realSize = SizeEx.valueOf(this.width, this.height);
        }
        return PLScaleModeConstants.calculateSize(realSize, SizeEx.valueOf(this.outWidth, this.outHeight), this.scaleMode);
    }

    @Override
    public List<String> getIssues() {
        List<String> warnings = new ArrayList<>();
        try {
            warnings.addAll(PLImporterVideoMetadata.getIssues(this));
            warnings.addAll(super.getIssues());
            return warnings;
        } catch (Exception e) {
            warnings.add(String.format(Locale.ENGLISH, "Unknown error parsing object (%s)", e.getMessage()));
            return warnings;
        }
    }

    @Override
    public File getBaseFile() {
        return new File(String.format(Locale.ENGLISH, "%s/%s.mp4", PLStorage.getFolderForFiles().getAbsolutePath(), this.objectID));
    }
}
