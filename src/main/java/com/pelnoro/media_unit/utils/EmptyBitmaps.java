/*
 * Caches one blank ARGB_8888 bitmap per size and uses it to test whether a bitmap's pixels are all
 * blank.
 */
package com.pelnoro.media_unit.utils;

import android.graphics.Bitmap;

import com.pelnoro.shared.objects.SizeEx;

import java.util.HashMap;
import java.util.Map;

public class EmptyBitmaps {

    protected static Map<SizeEx, Bitmap> items;

    /**
     * Returns null without caching when allocation fails, including on out-of-memory errors, so
     * later calls retry.
     */
    public static Bitmap get(int width, int height) {
        SizeEx size = new SizeEx(width, height);
        if (items == null) {
            items = new HashMap<>();
        }

        Bitmap result = items.get(size);
        if (result == null) {
            try {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | Exception e) {
                return null;
            }

            items.put(size, result);
        }

        return result;
    }

    /**
     * Null and zero-sized bitmaps count as empty; the shared PLACEHOLDER never does, even though
     * its pixels match the blank 1x1.
     */
    public static boolean isEmpty(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }

        if (bitmap == PLACEHOLDER) {
            return false;
        }

        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return true;
        }

        return bitmap.sameAs(EmptyBitmaps.get(bitmap.getWidth(), bitmap.getHeight()));
    }

    public static Bitmap PLACEHOLDER = EmptyBitmaps.get(1, 1);

}
