/*
 * Base for movie item views. It works out where the video sits within the item's output area,
 * finds the video file and its poster images, and controls which of three poster views is shown.
 * reloadPoster loads a poster file into the matching view. showPoster makes one poster visible and
 * on top while hiding the others. The shared surface texture listener calls showPoster(null) on
 * each frame update, so posters vanish once video draws. reload and reloadData do nothing here.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.enums.VideoPosterKindConstants;
import com.pelnoro.media_unit.objects.PLItemMovie;
import com.pelnoro.media_unit.utils.importers.PLImporterVideo;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoPoster;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoPosterAny;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoPosterFirst;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoPosterLast;
import com.pelnoro.shared.objects.SizeEx;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class PLItemViewMovieBase extends PLItemViewBase<PLItemMovie> {
    private final static String TAG = "PLItemViewMovieBase";
    protected ImageViewEx imgPosterAny;
    protected ImageViewEx imgPosterFirst;
    protected ImageViewEx imgPosterLast;
    /**
     * Last kind passed to showPoster after ANY is mapped to FIRST; null means no poster is shown.
     */
    protected VideoPosterKindConstants poster = null;

    protected TextureView.SurfaceTextureListener onSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            /* First rendered frame: hide the poster */
            showPoster(null);
        }

        // Returning false leaves releasing the SurfaceTexture to its owner rather than the
        // TextureView.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { return false; }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { }
    };

    @Override
    public void reload() { /* Noop */ }

    @Override
    protected void reloadData() { /* Noop */ }

    /**
     * ANY is shown as FIRST, so imgPosterAny always ends hidden; null hides all three posters.
     */
    protected void showPoster(VideoPosterKindConstants poster) {
        if (poster == VideoPosterKindConstants.ANY) {
            poster = VideoPosterKindConstants.FIRST;
        }
        android.util.Log.d(TAG, "showPoster " + (poster != null ? poster.name() : ""));
        this.poster = poster;
        if (imgPosterAny != null) {
            imgPosterAny.setVisibility(poster == VideoPosterKindConstants.ANY ? View.VISIBLE : View.GONE);
            if (poster == VideoPosterKindConstants.ANY) {
                imgPosterAny.bringToFront();
            }
        }
        if (imgPosterFirst != null) {
            imgPosterFirst.setVisibility(poster == VideoPosterKindConstants.FIRST ? View.VISIBLE : View.GONE);
            if (poster == VideoPosterKindConstants.FIRST) {
                imgPosterFirst.bringToFront();
            }
        }
        if (imgPosterLast != null) {
            imgPosterLast.setVisibility(poster == VideoPosterKindConstants.LAST ? View.VISIBLE : View.GONE);
            if (poster == VideoPosterKindConstants.LAST) {
                imgPosterLast.bringToFront();
            }
        }
        this.poster = poster;
    }

    protected SizeEx getVideoSize() {
        return object.getViewport();
    }

    /**
     * Centres the viewport in the output area. For a 1920x1080 output and a 1440x1080 viewport, x
     * = (1920-1440)/2 = 240 and y = 0, giving Rect(240,0,1680,1080). Integer division rounds odd
     * gaps down, and a larger viewport gives negative offsets. A null viewport gives null.
     */
    protected Rect getVideoRect() {
        SizeEx size = getVideoSize();
        if (size != null) {
            int x = (object.outWidth - size.w) / 2;
            int y = (object.outHeight - size.h) / 2;
            int w = size.w;
            int h = size.h;
            return new Rect(x, y, x + w, y + h);
        }
        return null;
    }

    /**
     * Turns the rect into FrameLayout params sized to the rect, with its offset as left and top
     * margins; null when there is no viewport.
     */
    protected FrameLayout.LayoutParams getVideoLayoutParams() {
        Rect rect = getVideoRect();
        if (rect != null) {
            android.util.Log.d(TAG, String.format(Locale.ENGLISH, "videorect = (%d,%d)x(%d,%d)", rect.left, rect.top, rect.width(), rect.height()));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            return layoutParams;
        }
        android.util.Log.d(TAG, "videorect = null");
        return null;
    }

    /**
     * Uses the video importer's target file when the importer supports the item, else the item's
     * base file; a null object gives null.
     */
    protected File getFile() {
        if (object == null) {
            return null;
        }
        File file;
        if (PLImporterVideo.isItemSupported(object)) {
            file = PLImporterVideo.getTarget(object).getFile();
        } else {
            file = object.getBaseFile();
        }
        return file;
    }

    /**
     * Parses the bare absolute path, so the Uri has no scheme; getFile must be non-null here.
     */
    protected Uri getUri() {
        return Uri.parse(getFile().getAbsolutePath());
    }

    /**
     * Picks the view for the kind. When a poster file exists, it targets the view at the item's
     * output size and loads the file asynchronously; with no file it clears the view by passing
     * null. A null kind or null view does nothing.
     */
    protected void reloadPoster(VideoPosterKindConstants poster) {
        android.util.Log.d(TAG, "reloadPoster " + (poster != null ? poster.name() : ""));
        ImageViewEx vwPoster = null;
        if (poster != null) {
            switch (poster) {
                case FIRST:
                    vwPoster = imgPosterFirst;
                    break;
                case LAST:
                    vwPoster = imgPosterLast;
                    break;
                case ANY:
                    vwPoster = imgPosterAny;
                    break;
            }
        }
        if (vwPoster != null) {
            File file = getPosterFile(poster);
            if (file != null) {
                android.util.Log.d(TAG, "Poster file = " + file.getAbsolutePath() + " : exists = " + file.exists());
                vwPoster.destinationWidth = object.outWidth;
                vwPoster.destinationHeight = object.outHeight;
                vwPoster.setAsyncImage(file);
            } else {
                android.util.Log.d(TAG, "Poster file = none!");
                vwPoster.setAsyncImage((File) null);
            }
        }
    }

    /**
     * Returns null when the poster importer does not support the item. The switch needs a non-null
     * kind, which reloadPoster ensures before calling.
     */
    private File getPosterFile(VideoPosterKindConstants poster) {
        File file = null;
        if (PLImporterVideoPoster.isItemSupported(object)) {
            switch (poster) {
                case FIRST:
                    file = PLImporterVideoPosterFirst.getTarget(object).getFile();
                    break;
                case LAST:
                    file = PLImporterVideoPosterLast.getTarget(object).getFile();
                    break;
                case ANY:
                    file = PLImporterVideoPosterAny.getTarget(object).getFile();
                    break;
            }
        }
        return file;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public PLItemViewMovieBase(Context context) {
        super(context);
    }

    public PLItemViewMovieBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
