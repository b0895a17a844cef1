/*
 * ImageView that loads bitmaps in the background through a BitmapWorker and reports each bitmap it
 * sets to its listeners. The path, file and sized resource overloads of setAsyncImage build a
 * worker and pass it to setAsyncImage(BitmapWorker), which aborts the previous worker, registers a
 * UI-thread callback and starts the new one. A result is applied only if its worker is still the
 * current object. A resource id given without a size is decoded on the calling thread and kept in
 * a static cache. clear drops the listeners and the worker and empties the image.
 */
package com.pelnoro.media_unit.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnoro.media_unit.interfaces.OnBitmapChangedListeners;
import com.pelnoro.shared.objects.BitmapWorker;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.OnReadyListener;

import java.io.File;
import java.util.Date;

public class ImageViewEx extends ImageView {
    private static final String TAG = "ImageViewEx";
    /**
     * Shared by all instances for the life of the process, keyed by resource id, with no eviction
     * here.
     */
    private static final SparseArray<Bitmap> resources = new SparseArray<Bitmap>();

    public BitmapWorker                 object;
    protected int                       cornerRadius;

    public int                          destinationWidth;
    public int                          destinationHeight;
    /**
     * When true, the old image is removed as soon as a new worker is assigned, instead of staying
     * on screen until the new bitmap arrives.
     */
    public boolean                      placeHolderBitmap = false;

    /**
     * When true, the view becomes VISIBLE once a worker delivers a non-null bitmap.
     */
    private boolean                     visibilityWhenReady = false;

    public OnBitmapChangedListeners OnBitmapChangedListeners = new OnBitmapChangedListeners();

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setAntialias(boolean on) {

        Log.d(TAG, "setAntialias "+on);

        Paint paint_image_compat = new Paint();
        paint_image_compat.setDither(false);
        paint_image_compat.setAntiAlias(false);
        paint_image_compat.setFilterBitmap(false);

    }

    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Every bitmap set through this method, including null, is passed on to the listeners.
        OnBitmapChangedListeners.onBitmapChanged(this, bm);
    }

    public void setAsyncImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setAsyncImage(File file, int maxwidth, int maxheight) {
        setAsyncImage(file.getAbsolutePath(), maxwidth, maxheight, file.lastModified());
    }

    public void setAsyncImage(String path, int maxwidth, int maxheight, long mtime) {

        final BitmapWorker w = new BitmapWorker ();
        w.path = path;
        w.mtime = mtime;
        w.width = maxwidth;
        w.height = maxheight;
        // The requested size is used both as the target and as the upper bound.
        w.maxwidth = maxwidth;
        w.maxheight = maxheight;
        w.cornerRadius = cornerRadius;
        // For 200 by 100, corner radius 8 and mtime 5, the suffix is "_200_100_8_5", so a change
        // in size, radius or modification time yields a different key.
        w.key = FileEx.getFileNameWithSuffix(path, "_" + maxwidth + "_" + maxheight + "_" + cornerRadius + "_" + mtime);

        setAsyncImage(w);
    }

    public void setAsyncImage(final BitmapWorker newWorker) {
        // A worker equal to the current one is ignored, so repeated calls with the same request do
        // not restart loading.
        if (ObjectEx.equals(object, newWorker)) return;

        final Date started = new Date();

        if (placeHolderBitmap) {
            setImageBitmap(null);
            setImageDrawable(null);
        }

        // The old worker is aborted before being replaced so it stops working toward an image that
        // will not be shown.
        if (object != null)
            object.abort();

        object = newWorker;

        if (newWorker != null) {

            newWorker.OnBusyListenersOnUI.add(new OnReadyListener<BitmapWorker>() {
                @Override
                public void onReady(BitmapWorker object) {
                    Date finished = new Date();
                    long t = finished.getTime() - started.getTime();

                    // Guards against late results: if another request replaced this worker in the
                    // meantime, its bitmap is dropped.
                    if (ImageViewEx.this.object != newWorker) return;

                    Log.d(TAG, "Async bitmap loaded in " + t + " ms");

                    setImageBitmap(object.bitmap);

                    if (visibilityWhenReady && object.bitmap != null)
                        setVisibility(VISIBLE);
                }
            });
            // The callback is added before go() so that a quick completion still finds it
            // registered.
            newWorker.go();
        }
    }

    public void setAsyncImage(int imageResource, int imageWidth, int imageHeight) {
        if (imageResource == 0) {
            // A zero resource id means no image and clears the view.
            clear();
        } else {
            final BitmapWorker w = new BitmapWorker (imageResource, imageWidth, imageHeight);
            w.cornerRadius = cornerRadius;

            setAsyncImage(w);
        }
    }

    public void setAsyncImage(int resourceId) {

        if (resourceId == 0) {
            clear();
        }
        else {

            // decoded resource bitmaps are cached and shared across instances
            Bitmap bitmap = resources.get(resourceId);
            // A null decode result is not kept, because get returns null for it, so the next
            // request decodes again.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                resources.put(resourceId, bitmap);
            }

            setImageBitmap(bitmap);
        }
    }

    public void clear()
    {
        // Listeners are removed first, so the null bitmap set below is not reported to them.
        OnBitmapChangedListeners.clear();
        if (object != null) {
            object.clear();
            object = null;
        }
        setImageBitmap(null);
        setImageDrawable(null);
    }

    public void setAsyncImage(File file) {
        // Without destinationWidth and destinationHeight set, both stay 0 and are passed as the
        // size.
        if (file == null) clear();
        else setAsyncImage(file, destinationWidth, destinationHeight);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // An opaque bitmap needs no offscreen layer for alpha blending.
        return !isOpaque();
    }

    @Override
    public boolean isOpaque() {

        // Opaque only when the current worker holds a bitmap without an alpha channel; any
        // exception counts as not opaque.
        try {
            if (object != null && object.bitmap != null)
                if (!object.bitmap.hasAlpha())
                    return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public void setVisibilityWhenReady(boolean visibilityWhenReady) {
        this.visibilityWhenReady = visibilityWhenReady;
    }
}
