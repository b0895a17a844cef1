/*
 * Loads GIF drawables with a corner radius and keeps the five most recently used in an LruCache,
 * so callers asking for the same file and radius share one drawable instance.
 */
package com.pelnoro.media_unit.utils;

import android.util.LruCache;

import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.ObjectEx;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import pl.droidsonroids.gif.GifDrawable;

public class GifDrawableEx {

    /**
     * Single-thread executor exposed to callers; nothing in this class submits to it.
     */
    private final static Executor gifDrawableExecutor = ExecutorsEx.newSingleThreadExecutor();

    private static LruCache<GifDrawableItem, GifDrawable> cache = new LruCache<>(5);

    public static Executor getExecutor() {
        return gifDrawableExecutor;
    }

    /**
     * On a cache miss the file is decoded and stored; an IOException is printed and null returned
     * with nothing cached, so the next call tries again.
     */
    public static GifDrawable get(File file, int cornerRadius) {

        GifDrawableItem item = new GifDrawableItem(file, cornerRadius);
        GifDrawable drawable = cache.get(item);

        if (drawable == null) {

            try {
                drawable = new GifDrawable(file);
                drawable.setCornerRadius(cornerRadius);
                cache.put(item, drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return drawable;

    }

    /**
     * Cache key comparing files by absolute path and the radius by value; hashCode uses the same
     * two parts, so equal keys hash alike.
     */
    private static class GifDrawableItem {

        public File file;
        public int cornerRadius;

        public GifDrawableItem(File file, int cornerRadius) {
            this.file = file;
            this.cornerRadius = cornerRadius;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GifDrawableItem && equals((GifDrawableItem) o);
        }

        private boolean equals(GifDrawableItem item) {
            return ObjectEx.equals(file.getAbsolutePath(), item.file.getAbsolutePath()) && ObjectEx.equals(cornerRadius, item.cornerRadius);
        }

        @Override
        public int hashCode() {
            return ObjectEx.hashCode(file.getAbsolutePath()) ^ 29 ^ ObjectEx.hashCode(cornerRadius);
        }
    }

}
