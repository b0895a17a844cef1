/*
 * Reads video size, duration and sample frames with MediaMetadataRetriever and decides whether a
 * video can be played here by comparing its size with a per-unit-type maximum resolution. Sizes
 * and validity are cached in static maps keyed by File, and are also stored through PLFileMetaData
 * so that later lookups can skip decoding. isValidVideoFile chains the checks: duration, first
 * frame, the frame at one second, then size. Each frame fetch first passes the size check.
 */
package com.pelnoro.media_unit.utils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.PLFileMetaData;
import com.pelnoro.shared.objects.SizeEx;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class MultiMedia {
    private static final String TAG = "MultiMedia";
    /**
     * Maximum supported size per Configuration orientation, filled lazily by getMaxVideoResolution
     * and never cleared.
     */
    private static SparseArray<SizeEx> _maxVideoResolution = new SparseArray<>();
    /**
     * Video size per file; SizeEx.EMPTY marks a file whose size could not be read, so it is not
     * decoded again.
     */
    private static HashMap<File, SizeEx> _videoSizes = new HashMap<>();
    private static HashMap<File, Boolean> _isValidVideoFile = new HashMap<>();
    /**
     * Declared in ascending size; get(w, h, default) depends on this order to stop at the first
     * entry that does not fit.
     */
    public enum VideoResolution {
        HD(new SizeEx(1280, 720)),
        FHD(new SizeEx(1920, 1080)),
        QHD(new SizeEx(2560, 1440)),
        UHD(new SizeEx(3840, 2160)),
        _8K(new SizeEx(7680, 4320));

        private final SizeEx code;
        VideoResolution(SizeEx code) { this.code = code; }
        public SizeEx getCode() { return code; }
        /**
         * Exact-size lookup built once from every constant; keys are matched through SizeEx equals
         * and hashCode.
         */
        private static final Map<SizeEx, VideoResolution> lookup = new HashMap<>();
        static { for (VideoResolution val : EnumSet.allOf(VideoResolution.class)) lookup.put(val.getCode(), val); }
        public static VideoResolution get(SizeEx code) { return lookup.get(code); }
        /**
         * Keeps the largest entry that fits within both w and h and stops at the first one that
         * does not. For example, 1920x1200 gives FHD, while 1024x768 keeps the default because
         * HD's 1280 width already exceeds it.
         */
        public static VideoResolution get(int w, int h, VideoResolution defaultVideoResolution) {
            VideoResolution[] videoResolutions = values();
            VideoResolution videoResolution = defaultVideoResolution;
            for (VideoResolution res : videoResolutions) {
                if (res.getCode().w <= w && res.getCode().h <= h) {
                    videoResolution = res;
                } else {
                    break;
                }
            }

            return videoResolution;
        }
    }

    /**
     * Computed once per orientation and cached. Listed unit types get a fixed FHD or HD limit; any
     * other unit takes the largest standard resolution within the camcorder's high-quality
     * profile, or FHD when that profile is unavailable.
     */
    public static SizeEx getMaxVideoResolution(int orientation) {
        if (_maxVideoResolution.get(orientation) == null) {
            Log.d(TAG, "isUHD = " + isUHD());
            // Any orientation other than landscape, including an undefined one, is treated as
            // portrait and rotated by 90 degrees.
            int degrees = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90;
            switch (UnitTypeConstants.getUnitType()) {
                case PUSCO_WALL:
                case PUSCO_FLOOR:
                case PPHD:
                case PHILIPS_4050D:
                    _maxVideoResolution.put(orientation, VideoResolution.FHD.getCode().getRotated(degrees));
                    break;
                case PPMAX:
                case PPMINI:
                case YAN_101:
                case PHILIPS_3051T:
                    _maxVideoResolution.put(orientation, VideoResolution.HD.getCode().getRotated(degrees));
                    break;
                default:
                    VideoResolution videoResolution = VideoResolution.FHD;
                    try {
                        CamcorderProfile mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                        if (mCamcorderProfile != null) {
                            videoResolution = VideoResolution.get(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight, videoResolution);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    _maxVideoResolution.put(orientation, videoResolution.getCode().getRotated(degrees));
                    break;
            }
        }
        return _maxVideoResolution.get(orientation);
    }

    /**
     * Returns null when either dimension reads as 0 or any exception occurs; the retriever is
     * released on every path.
     */
    private static SizeEx getVideoSize(String filePath) {
        try {
            Log.d(TAG, "Parse video size for " + filePath);
            final SizeEx size = new SizeEx();
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                size.w = IntegerEx.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size.h = IntegerEx.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (size.w != 0 && size.h != 0) {
                    return size;
                }
            } finally {
                retriever.release();
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Looks first in the memory cache, then in persisted metadata, and only then decodes the file.
     * A size found in metadata is not added to the memory cache. A file that cannot be read is
     * neither decoded nor cached, so it is retried on each call.
     */
    public static SizeEx getVideoSize(File file) {
        SizeEx size = _videoSizes.get(file);
        if (size == null) {
            if (PLFileMetaData.has(file, "VideoSize")) {
                size = PLFileMetaData.get(file).getSize("VideoSize");
            } else {
                if (file.canRead()) {
                    size = getVideoSize(file.getAbsolutePath());
                    if (size != null) {
                        _videoSizes.put(file, size);
                    } else {
                        _videoSizes.put(file, SizeEx.EMPTY);
                    }

                    // The persisted value is the decoded size itself, which is null on failure
                    // rather than EMPTY.
                    PLFileMetaData.get(file).put("VideoSize", size);
                }
            }
        }

        // EMPTY is compared by identity and turned back into null, so callers see only real sizes
        // or null.
        return size == SizeEx.EMPTY ? null : size;
    }

    private static boolean isSupported(File file) {
        return isSupportedVideoSize(getVideoSize(file));
    }

    /**
     * A size is checked against the maximum for its own orientation, so a portrait video is
     * measured against the rotated limit.
     */
    public static boolean isSupportedVideoSize(SizeEx size) {
        if (size == null) return false;
        return !size.isLargerThan(getMaxVideoResolution(size.getOrientation()));
    }

    public static boolean isSupportedVideoSize(int w, int h) {
        return isSupportedVideoSize(new SizeEx(w, h));
    }

    /**
     * Decodes the frame closest to time 0, but only for files whose size passes the limit. A null
     * or zero-sized bitmap, or any exception, yields null. Callers that only probe, such as
     * isFirstFrameAvailable, recycle the bitmap.
     */
    public static Bitmap getFirstFrame(File file) {
        if (!isSupported(file)) return null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bmpFrame;
            try {
                retriever.setDataSource(file.getAbsolutePath());
                bmpFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                retriever.release();
            }
            if (bmpFrame != null && bmpFrame.getWidth() != 0 && bmpFrame.getHeight() != 0) {
                return bmpFrame;
            }
        } catch (Exception e) {}

        return null;
    }

    private static boolean isFirstFrameAvailable(File file) {
        Bitmap bmpFrame = getFirstFrame(file);
        if (bmpFrame != null) {
            bmpFrame.recycle();
            return true;
        }

        return false;
    }

    /**
     * The duration metadata is in milliseconds and getFrameAtTime takes microseconds, so 12000 ms
     * becomes 12000000. Missing duration metadata makes Long.valueOf throw, and that is caught as
     * a null result.
     */
    public static Bitmap getLastFrame(File file) {
        if (!isSupported(file)) return null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bmpFrame;
            try {
                retriever.setDataSource(file.getAbsolutePath());
                bmpFrame = retriever.getFrameAtTime(Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                retriever.release();
            }
            if (bmpFrame != null && bmpFrame.getWidth() != 0 && bmpFrame.getHeight() != 0) {
                return bmpFrame;
            }
        } catch (Exception e) {}

        return null;
    }

    private static boolean isLastFrameAvailable(File file) {
        Bitmap bmpFrame = getLastFrame(file);
        if (bmpFrame != null) {
            bmpFrame.recycle();
            return true;
        }

        return false;
    }

    private static Bitmap getFrame(File file, int milliseconds) {
        if (!isSupported(file)) return null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            final Bitmap bmpFrame;
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // milliseconds is widened to long before the multiply by 1000, so large offsets do
                // not overflow int.
                bmpFrame = retriever.getFrameAtTime(milliseconds * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                retriever.release();
            }
            if (bmpFrame != null && bmpFrame.getWidth() != 0 && bmpFrame.getHeight() != 0) {
                return bmpFrame;
            }
        } catch (Exception e) {}
        return null;
    }

    private static boolean isFrameAvailable(File file, int milliseconds) {
        Bitmap bmpFrame = getFrame(file, milliseconds);
        if (bmpFrame != null) {
            bmpFrame.recycle();
            return true;
        }

        return false;
    }

    /**
     * Returns the duration in milliseconds, or 0 when the file cannot be opened or has no parsable
     * duration. Integer.parseInt caps the accepted value at about 24.8 days.
     */
    public static long getDuration(File file) {

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String time;
            try {
                retriever.setDataSource(file.getAbsolutePath());
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }
            return Integer.parseInt(time);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Returns false for a null or missing file. A result already in file metadata is used
     * directly; otherwise the checks run and the boolean is persisted. Either way the memory map
     * is updated with the result.
     */
    public static boolean isValidVideoFile(File file) {
        if (file == null || !file.exists()) return false;
        Boolean ret = _isValidVideoFile.get(file);
        if (PLFileMetaData.has(file, "isValidVideoFile")) {
            ret = PLFileMetaData.getBoolean(file, "isValidVideoFile");
        } else {
            ret = false;
            // Cheap duration metadata gates the frame checks, which decode bitmaps. Each step runs
            // only if the one before passed, so a file with no duration never gets decoded.
            if (getDuration(file) > 0) {
                if (isFirstFrameAvailable(file)) {
                    if (isFrameAvailable(file, 1000)) {
                        if (getVideoSize(file) != null) {
                            ret = true;
                        }
                    }
                }
            }

            ret = Boolean.valueOf(ret);
            PLFileMetaData.put(file, "isValidVideoFile", ret.booleanValue());
        }

        _isValidVideoFile.put(file, ret);
        return ret;
    }

    /**
     * True only on API levels above 23 (M), and only when the default display is at least
     * 3840x2160; older versions always report false.
     */
    public static boolean isUHD() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            DisplayEx.getDefaultDisplay();
            SizeEx size = DisplayEx.getDefaultDisplaySize();
            if (size.w >= 3840 && size.h >= 2160) {
                return true;
            }
        }

        return false;
    }
}
