/*
 * Decodes bitmaps from files or app resources, tests decoded bitmaps for being blank (near white),
 * near black or transparent, and writes bitmaps to disk. isValidBitmap keeps its decode results in
 * a static map, so a file is decoded again only when its path or modification time changes. The
 * file-based checks decode the file first and then run the bitmap-based check on the result.
 * saveBitmap writes to a part file and then moves it onto the target.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtils {
    /**
     * Lazily created by isValidBitmap and keyed by "absolutePath,lastModified"; entries are never
     * removed here.
     */
    private static Map<String, Boolean> validBitmaps;
    private static final int DEFAULT_QUALITY = 100;

    public static boolean isValidBitmap(File file) {
        if (validBitmaps == null) {
            validBitmaps = new HashMap<>();
        }
        // For example, "/tmp/a.png,42". Rewriting the file changes lastModified, so the next call
        // misses the cache and decodes the file again.
        String key = String.format("%s,%s", file.getAbsolutePath(), file.lastModified());
        Boolean isValid = validBitmaps.get(key);
        if (isValid == null) {
            Bitmap bmp = loadBitmapFromLocal(file.getAbsolutePath());
            isValid = bmp != null;

            validBitmaps.put(key, isValid);
        }
        return isValid;
    }

    /**
     * Decodes at full size (inSampleSize 1), with no density scaling and in ARGB_8888.
     * BitmapFactory returns null for a file it cannot decode, and any exception or
     * OutOfMemoryError also yields null.
     */
    public static Bitmap loadBitmapFromLocal(String path) {
        try {
            Bitmap.Config btmConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inSampleSize = 1;
            ops.inScaled = false;
            ops.inDither = false;
            ops.inPurgeable = true;
            ops.inInputShareable = true;
            ops.inJustDecodeBounds = false;
            ops.inPreferQualityOverSpeed = true;
            ops.inPreferredConfig = btmConfig;
            Bitmap btm = BitmapFactory.decodeFile(path, ops);

            return btm;

        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /**
     * Scales only when both width and height are non-zero, so (0, 100) keeps the resource's own
     * size. If decoding yields null, createScaledBitmap throws, and the catch turns that into
     * null.
     */
    public static Bitmap loadBitmapFromLocal(int resId, int width, int height) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(ApplicationEx.getInstance().getResources(), resId);
            if (width != 0 && height != 0)
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            return bitmap;
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    public static boolean isValidNonBlack(File file) {
        // The file is decoded here for the size checks and decoded again inside isBlack(file).
        Bitmap bmp = BitmapFactoryEx.decodeFile(file);
        if (bmp == null)
            return false;
        if (bmp.getWidth() == 0)
            return false;
        if (bmp.getHeight() == 0)
            return false;
        if (isBlack(file))
            return false;
        return true;
    }

    /**
     * Null, zero-size or recycled bitmaps count as empty, and so does any failure.
     */
    public static boolean isEmpty(Bitmap bmp) {
        try {

            if (bmp == null)
                return true;
            if (bmp.getWidth() == 0)
                return true;
            if (bmp.getHeight() == 0)
                return true;
            if (bmp.isRecycled())
                return true;
            // Drawing onto a white canvas makes transparent pixels read as white, so a fully
            // transparent image counts as empty.
            Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmpWithBorder);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp, 0, 0, null);

            int[] allpixels = new int[bmpWithBorder.getWidth() * bmpWithBorder.getHeight()];
            bmpWithBorder.getPixels(allpixels, 0, bmpWithBorder.getWidth(), 0, 0, bmpWithBorder.getWidth(), bmpWithBorder.getHeight());
            for (int pixel : allpixels) {
                // The scan stops at the first pixel with any channel below 250. For example, (255,
                // 255, 249) means the bitmap is not empty.
                if (Color.red(pixel) < 250)
                    return false;
                if (Color.green(pixel) < 250)
                    return false;
                if (Color.blue(pixel) < 250)
                    return false;
            }
        } catch (OutOfMemoryError | Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Null, zero-size or recycled bitmaps and any failure return true.
     */
    public static boolean isFullyTransparent(Bitmap bmp) {
        try {

            if (bmp == null)
                return true;
            if (bmp.getWidth() == 0)
                return true;
            if (bmp.getHeight() == 0)
                return true;
            if (bmp.isRecycled())
                return true;
            Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

            int[] allpixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(allpixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            for (int pixel : allpixels) {
                // Scans the source pixels directly. A pixel blocks the result only if it is
                // neither opaque white (0xFFFFFFFF) nor alpha 0, so an all-white opaque image also
                // returns true.
                if (pixel != Color.WHITE && Color.alpha(pixel) != 0)
                    return false;
            }
        } catch (OutOfMemoryError | Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Returns false for null, recycled or alpha-less bitmaps and on failure, but returns true for
     * zero width or height. Otherwise it returns true at the first pixel whose alpha is 0.
     */
    public static boolean isAnyTransparent(Bitmap bmp) {
        try {
            if (bmp == null)
                return false;
            if (bmp.isRecycled())
                return false;
            if (!bmp.hasAlpha())
                return false;
            if (bmp.getWidth() == 0)
                return true;
            if (bmp.getHeight() == 0)
                return true;
            Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

            int[] allpixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(allpixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            for (int pixel : allpixels) {
                if (pixel != Color.WHITE && Color.alpha(pixel) == 0)
                    return true;
            }
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isEmpty(File file) {
        Bitmap bmp = BitmapFactoryEx.decodeFile(file);
        return isEmpty(bmp);
    }

    /**
     * Null, zero-size or recycled bitmaps return true, but a failure returns false, the reverse of
     * isEmpty's catch.
     */
    public static boolean isBlack(Bitmap bmp) {
        try {
            if (bmp == null)
                return true;
            if (bmp.getWidth() == 0)
                return true;
            if (bmp.getHeight() == 0)
                return true;
            if (bmp.isRecycled())
                return true;
            Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmpWithBorder);
            // Drawing over black makes transparent pixels read as black.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bmp, 0, 0, null);

            int[] allpixels = new int[bmpWithBorder.getWidth() * bmpWithBorder.getHeight()];
            bmpWithBorder.getPixels(allpixels, 0, bmpWithBorder.getWidth(), 0, 0, bmpWithBorder.getWidth(), bmpWithBorder.getHeight());
            for (int pixel : allpixels) {
                // Any channel above 5 ends the scan with false. For example, (0, 6, 0) is not
                // black.
                if (Color.red(pixel) > 5)
                    return false;
                if (Color.green(pixel) > 5)
                    return false;
                if (Color.blue(pixel) > 5)
                    return false;
            }
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
        return true;
    }

    public static boolean isBlack(File file) {
        Bitmap bmp = BitmapFactoryEx.decodeFile(file);
        return isBlack(bmp);
    }

    /**
     * A null bitmap, or any exception in the write step (printed and then falling through), gives
     * false. On success the result is whatever movePartFile reports.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null)
            return false;
        try {
            FileEx.mkdirs(file.getParentFile());
            // The image is written to the part file first, so the target path is replaced only by
            // the move after the stream is flushed and closed.
            File partFile = FileEx.getPartFile(file);

            try {
                FileOutputStream out = new FileOutputStream(partFile);
                try {
                    BitmapEx.compress(bitmap, format, quality, out);
                    FileEx.flush(partFile, out);
                } finally {
                    out.close();
                }
                return FileEx.movePartFile(partFile, file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }

        return false;
    }

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        // PNG is lossless, and Android ignores the quality value for it.
        return saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG, DEFAULT_QUALITY);
    }
}
