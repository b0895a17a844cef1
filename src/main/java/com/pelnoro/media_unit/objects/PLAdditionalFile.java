/*
 * Describes an additional file kept in the files folder, read from JSON together with optional
 * resize and crop settings. The stored name may end in a suffix that encodes those settings.
 * getBaseFilename strips that suffix to find the unmodified file, which exists and
 * getOriginalSizeInfo then inspect. Equality compares the resolved file plus crop and resize,
 * while hashCode uses only the file path.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.BitmapMetaData;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class PLAdditionalFile {

    private static final String TAG = "PLAdditionalFile";

    public WeakReference<?> parent;
    public String name;
    public String link;
    public String fileName;
    public int servers;
    public boolean useFileServer;
    public HashMap<FileServer.FileServerParamConstants, String> fileserverParameters;
    public ResizeInfo resize;
    public CropInfo crop;
    public Media media;
    public long size; // in Bytes
    public FileServers fileServers;
    public int filetype;

    //region Override Methods


    @Override
    public int hashCode() {
        // Hashes only the resolved file path and leaves crop and resize differences to equals.
        return ObjectEx.hashCode(getFile().getAbsolutePath());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PLAdditionalFile)) {
            return false;
        }

        PLAdditionalFile file = (PLAdditionalFile)obj;
        if (!ObjectEx.equals(this.getFile(), file.getFile())) {
            return false;
        }

        if (!ObjectEx.equals(this.crop, file.crop)) {
            return false;
        }

        if (!ObjectEx.equals(this.resize, file.resize)) {
            return false;
        }

        return true;
    }

    //endregion

    public PLAdditionalFile(JSONObjectEx json) {
        onDataJSON(json);
    }

    //region JSONListener

    public void onDataJSON(JSONObjectEx json) {
        // Fields are read in order; if one read throws, the fields after it keep their previous
        // values, because the exception is only printed.
        try {
            // Size arrives in kilobytes and is stored in bytes; e.g. 3 becomes 3072.
            this.size = json.getLong("size") * 1024L;
            // name and fileName are both filled from the same "fileName" key.
            this.name = json.getString("fileName");
            this.link = json.getString("link");
            this.servers = json.getInt("servers");
            this.fileName = json.getString("fileName");
            this.useFileServer = json.getBoolean("useFileserver");
            this.resize = ResizeInfo.createFromJSON(json.getJSONObject("resize"));
            this.crop = CropInfo.createFromJSON(json.getJSONObject("crop"));
            this.fileserverParameters = FileServer.FileServerParamConstants.createFromJSON(json.getJSONObject("fileserverParameters"));
            if (json.has("media")) {
                this.media = new Media(json.getJSONObject("media"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Public Methods

    public String getCropSuffix() {
        return PLAdditionalFile.getCropSuffix(getResizeInfo(), getCropInfo());
    }

    public String getResizeSuffix() {
        return PLAdditionalFile.getResizeSuffix(getResizeInfo(), getCropInfo());
    }

    public File getBaseFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, getBaseFilename());
    }

    public File getFile() {
        return PLStorage.getFile(PLStorageFolderConstants.FILES, this.name);
    }

    public boolean exists() {
        return this.getBaseFile().exists();
    }

    public boolean isValid() {
        // Only a link equal to one fixed default font URL counts as invalid; any other link, null
        // included, is valid.
        return !StringUtils.equals(this.link, "https://fileserver.vendor.example/devel3/static/common_symbol_library/fonts/1_default.ttf");
    }

    public boolean isPreCropped() {
        // True when either crop or resize carries settings, meaning the stored name may end in a
        // settings suffix.
        return !CropInfo.isEmpty(crop) || !ResizeInfo.isEmpty(resize);
    }

    public ResizeInfo getOriginalSizeInfo() {
        // Reads the dimensions of the unsuffixed base file and returns null when they can't be
        // read.
        SizeEx size = BitmapMetaData.getBitmapSize(getBaseFile());
        return size != null
                ? new ResizeInfo(true, size.w, size.h)
                : null;
    }

    //endregion

    //region Helper Methods

    public String getBaseFilename() {
        String result = this.name;
        if (this.isPreCropped()) {
            // Uses this.resize directly rather than getResizeInfo, so an empty resize yields zeros
            // and not the measured size. The longer crop suffix is tried first; e.g. with resize
            // 200x100 enabled and no crop, photo_200_100_0_0_0_0 becomes photo.
            String cropSuffix = PLAdditionalFile.getCropSuffix(this.resize, getCropInfo());
            String resizeSuffix = PLAdditionalFile.getResizeSuffix(this.resize, getCropInfo());
            if (StringEx.hasSuffix(result, cropSuffix)) {
                result = StringEx.trimSuffix(result, cropSuffix);
            } else if (StringEx.hasSuffix(result, resizeSuffix)) {
                result = StringEx.trimSuffix(result, resizeSuffix);
            }
        }
        return result;
    }

    public static String getCropSuffix(ResizeInfo resize, CropInfo crop) {
        // Null or disabled settings contribute 0, so the suffix always has six numbers: resize
        // width and height, then crop x, y, width and height.
        return String.format(Locale.ENGLISH, "_%d_%d_%d_%d_%d_%d", resize != null && resize.enabled ? resize.width : 0, resize != null && resize.enabled ? resize.height : 0, crop != null && crop.enabled ? crop.x : 0, crop != null && crop.enabled ? crop.y : 0, crop != null && crop.enabled ? crop.width : 0, crop != null && crop.enabled ? crop.height : 0);
    }

    public static String getResizeSuffix(ResizeInfo resize, CropInfo crop) {
        // The crop argument is ignored; only the resize width and height appear, each 0 when
        // resize is null or disabled.
        return String.format(Locale.ENGLISH, "_%d_%d", resize != null && resize.enabled ? resize.width : 0, resize != null && resize.enabled ? resize.height : 0);
    }

    private ResizeInfo getResizeInfo() {
        // Falls back to the measured size of the base file, which can be null.
        return !ResizeInfo.isEmpty(this.resize) ? this.resize : getOriginalSizeInfo();
    }

    private CropInfo getCropInfo() {
        // Falls back to a fresh CropInfo so the suffix builders always receive a non-null crop.
        return !CropInfo.isEmpty(this.crop) ? this.crop : new CropInfo();
    }

    //endregion
}
