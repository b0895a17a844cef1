/*
 * Looks for a writable external storage mount among a fixed list of paths, caches the first usable
 * one, and reports it as JSON with its free and total space. getDirectory() does the probing, and
 * the other methods read through it or its cache.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.shared.objects.SysUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PLExternalStorage {

    private static final String TAG = PLExternalStorage.class.getSimpleName();

    /**
     * Once found, the directory is cached and never cleared; while it is null, every
     * getDirectory() call probes again.
     */
    private static File _directory;

    /**
     * Reads only the cache, so it stays false until getDirectory() has succeeded once.
     */
    public static boolean isAvailable(){
        return _directory != null;
    }

    public static boolean isAllowed(){
        return false;
    }

    public static String getDirectoryPath(){
        File dir = getDirectory();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    public static File getDirectory(){
        try{
            if (_directory == null) {
                // Paths are tried in this order and the first match wins.
                for (String path : Arrays.asList("/mnt/ext_card", "/mnt/external_sd", "/mnt/ext_sd", "/mnt/external", "/mnt/extSdCard", "/mnt/externalSdCard")) {
                    File file = new File(path);
                    Log.d(TAG, "Path " + path + " : " + file.isDirectory() + " : " + file.canWrite());
                    // Directories that report zero total bytes are skipped.
                    if (file.isDirectory() && file.canWrite() && SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE, file).totalBytes > 0) {
                        _directory = file;
                        break;
                    }
                }
            }
            return _directory;
        } catch (Exception e){
            return null;
        }
    }

    public static JSONObject toJSON(){
        try{
            JSONObject ret = new JSONObject();
            ret.put("allowed", isAllowed());
            ret.put("available", getDirectory() != null);
            ret.put("directory", getDirectoryPath());

            try{
                if (getDirectoryPath() != null){
                    SysUtils.DiskInfo diskHeapInfo = SysUtils.getDiskHeapInfo(SysUtils.FileSizeUnit.BYTE, getDirectory());
                    if (diskHeapInfo != null) {
                        // Bytes become MiB with integer truncation: 8,589,934,592 free bytes are
                        // reported as 8192.
                        ret.put("diskfree", (int) (diskHeapInfo.availableBytes / 1024 / 1024));
                        ret.put("disktot", (int) (diskHeapInfo.totalBytes / 1024 / 1024));
                    }
                }
            } catch (Exception ignore){}

            return ret;
        } catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
