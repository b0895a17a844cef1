/*
 * Renders a still or animated image item. onInflate loads the layout, wires the ImageViewEx so
 * that each non-null bitmap it reports triggers onRender, and calls reloadData. reloadData sizes
 * the image view to the item's output size, applies the scale type to the views that exist, then
 * calls reloadImage. reloadImage picks the file from the image importer or from the item and hides
 * every view when there is none. For an animated GIF it creates a GIF view lazily, chosen by an
 * experimental option or the unit type, and hides the still view. The target field remembers the
 * last file so reload can tell whether the file changed.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.GifMovieView;
import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.enums.GifRendererConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnBitmapChangedListener;
import com.pelnoro.media_unit.objects.PLItemImage;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.utils.GifDrawableEx;
import com.pelnoro.media_unit.utils.importers.PLImporterImage;
import com.pelnoro.shared.objects.BitmapMetaData;
import com.pelnoro.shared.objects.MultiMediaEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifTextureView;
import pl.droidsonroids.gif.InputSource;

@SuppressWarnings("unused")
public class PLItemViewImage extends PLItemViewBase<PLItemImage> {
    private final static String TAG = "PLItemViewImage";
    /**
     * Still-image view from the layout; GIF views below are created in code only when needed.
     */
    protected ImageViewEx vwImage;

    protected View vwGif;
    protected GifImageView vwGifImage;
    protected GifMovieView vwGifMovie;
    protected GifTextureView vwGifTexture;

    /**
     * Stores the radius locally as well as in the base, and applies it to the still-image view.
     */
    @Override
    public void setCornerRadius(int px) {
        super.setCornerRadius(px);
        this.cornerRadius = px;
        vwImage.setCornerRadius(px);
    }

    /**
     * Clears the still-image view before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        if (vwImage != null) {
            vwImage.clear();
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("RedundantCast")
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_image_base);
        vwImage = (ImageViewEx) findViewById(R.id.vwImage);
        vwImage.setAntialias(false);
        if (vwImage != null) {
            vwImage.placeHolderBitmap = false;
            vwImage.OnBitmapChangedListeners.add((OnBitmapChangedListener) (view, bitmap) -> {
                if (bitmap != null) {
                    onRender();
                }
            });
        }
        reloadData();
    }

    /**
     * The experimental "gifRenderer" option wins when it maps to a constant; it is read as an int
     * when numeric and as a string otherwise. An unmapped value falls through to the unit-type
     * checks, where the two listed unit types get TEXTURE and all others get IMAGE.
     */
    private GifRendererConstants getGifType() {
        if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).has("gifRenderer")) {
            if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).isNumeric(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("gifRenderer"))) {
                GifRendererConstants rval = GifRendererConstants.get(PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("gifRenderer"));
                if (rval != null) {
                    return rval;
                }
            } else {
                GifRendererConstants rval = GifRendererConstants.get(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("gifRenderer"));
                if (rval != null) {
                    return rval;
                }
            }
        }
        if (UnitTypeConstants.isIIYama()) {
            return GifRendererConstants.TEXTURE;
        }
        if (UnitTypeConstants.isAopen()) {
            return GifRendererConstants.TEXTURE;
        }
        return GifRendererConstants.IMAGE;
    }

    /**
     * Creates the view for the chosen renderer once, fills vwContents with it and adds it. Views
     * created earlier for other renderers are not removed, so reloadImage drives whichever GIF
     * fields are non-null.
     */
    private void loadGifView() {
        GifRendererConstants gifRenderer = getGifType();
        android.util.Log.d(TAG, String.format(Locale.ENGLISH, "Loaded gif renderer of type %s", gifRenderer.name()));
        switch (gifRenderer) {
            case MOVIE:
                if (vwGifMovie == null) {
                    vwGifMovie = new GifMovieView(getContext());
                    vwGifMovie.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    vwContents.addView(vwGifMovie);
                }
                break;
            case TEXTURE:
                if (vwGifTexture == null) {
                    vwGifTexture = new GifTextureView(getContext());
                    vwGifTexture.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    vwGifTexture.setScaleType(getImageScaleType());
                    vwContents.addView(vwGifTexture);
                }
                break;
            case IMAGE:
            default:
                if (vwGifImage == null) {
                    vwGifImage = new GifImageView(getContext());
                    vwGifImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    vwGifImage.setScaleType(getImageScaleType());
                    vwContents.addView(vwGifImage);
                }
                break;
        }
    }

    protected SizeEx getImageSize() {
        return new SizeEx(object.outWidth, object.outHeight);
    }

    /**
     * A parent with a positive backgroundImageID forces CENTER_CROP; an exception from a missing
     * parent is ignored. Otherwise FILL maps to FIT_XY, CONTAIN to FIT_CENTER and COVER to
     * CENTER_CROP, and a null or other mode falls back to FIT_CENTER.
     */
    private ImageView.ScaleType getImageScaleType() {
        try {
            if ((object.parent.get()).backgroundImageID > 0) {
                return ImageView.ScaleType.CENTER_CROP;
            }
        } catch (Exception e) { }
        if (object.scaleMode != null) {
            android.util.Log.d(TAG, "Image scaleMode = " + object.scaleMode);
            switch (object.scaleMode) {
                case FILL:
                    return ImageView.ScaleType.FIT_XY;
                case CONTAIN:
                    return ImageView.ScaleType.FIT_CENTER;
                case COVER:
                    return ImageView.ScaleType.CENTER_CROP;
            }
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Size and scale type go only to views that exist now; GIF views created later by loadGifView
     * take the scale type when they are built.
     */
    @Override
    protected void reloadData() {
        if (object == null) {
            return;
        }
        if (vwImage != null) {
            SizeEx size = getImageSize();
            if (size != null) {
                vwImage.destinationWidth = size.w;
                vwImage.destinationHeight = size.h;
            }
            vwImage.setScaleType(getImageScaleType());
        }
        if (vwGifImage != null) {
            vwGifImage.setScaleType(getImageScaleType());
        }
        if (vwGifTexture != null) {
            vwGifTexture.setScaleType(getImageScaleType());
        }
        reloadCornerRadius();
        reloadImage();
    }

    /**
     * Last file passed to reloadImage; reload compares against it by reference to spot a new file.
     */
    private File target;

    protected void reloadImage() {
        File file = getFile();
        target = file;
        if (file == null) {
            if (vwGifTexture != null) {
                vwGifTexture.setVisibility(View.GONE);
            }
            if (vwGifMovie != null) {
                vwGifMovie.setVisibility(View.GONE);
            }
            if (vwGifImage != null) {
                vwGifImage.setVisibility(View.GONE);
            }
            if (vwImage != null) {
                vwImage.setVisibility(View.GONE);
            }
        } else if (MultiMediaEx.isAnimatedGif(file)) {
            loadGifView();
            if (vwGifImage != null) {
                // Decodes on the GifDrawableEx executor, then on the UI thread sets the drawable
                // only if it differs from the current one and calls onRender. A decode error is
                // only printed, and onRender is not called for it.
                GifDrawableEx.getExecutor().execute(() -> {
                    try {
                        GifDrawable image = GifDrawableEx.get(file, 0);
                        ThreadEx.runOnUIThread(() -> {
                            if (vwGifImage.getDrawable() != image) {
                                vwGifImage.setImageDrawable(image);
                            }
                            onRender();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                vwGifImage.setVisibility(View.VISIBLE);
            }
            if (vwGifTexture != null) {
                vwGifTexture.setInputSource(new InputSource.FileSource(file));
                vwGifTexture.setVisibility(View.VISIBLE);
                // The texture view is reported as rendered after a 100 ms delay on the UI thread.
                ThreadEx.runOnUIThread(this::onRender, 100L);
            }
            if (vwGifMovie != null) {
                vwGifMovie.setSource(file.getAbsolutePath());
                vwGifMovie.setVisibility(View.VISIBLE);
                ThreadEx.runOnUIThread(this::onRender);
            }
            vwImage.setVisibility(View.GONE);
        } else {
            if (vwImage != null) {
                // Still images load asynchronously and show themselves when ready; the bitmap
                // listener set up in onInflate then calls onRender.
                vwImage.setVisibilityWhenReady(true);
                vwImage.setAsyncImage(file);
            }
            if (vwGifTexture != null) {
                vwGifTexture.setVisibility(View.GONE);
            }
            if (vwGifMovie != null) {
                vwGifMovie.setVisibility(View.GONE);
            }
            if (vwGifImage != null) {
                vwGifImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the importer's target file when the importer supports the item, else the item's own
     * file; a null object gives null.
     */
    protected File getFile() {
        if (object == null) {
            return null;
        }
        File file;
        if (PLImporterImage.isItemSupported(object)) {
            file = PLImporterImage.getTarget(object).getFile();
        } else {
            file = object.getFile();
        }
        return file;
    }

    /**
     * Compares the current object's file with target by reference. When they differ and a state
     * exists, it adopts state.item and reloads only the image. Otherwise it just posts onRender.
     */
    @Override
    public void reload() {
        if (state != null) {
            File file = getFile();
            if (file != target) {
                object = (PLItemImage) state.item;
                reloadImage();
                return;
            }
        }
        postDelayed(this::onRender, 0);
    }

    /**
     * A missing file counts as opaque. Otherwise opacity is the inverse of BitmapMetaData's
     * transparency check, which hasOverlappingRendering returns directly.
     */
    @Override
    public boolean isOpaque() {
        File file = getFile();
        if (file == null) {
            return true;
        }
        return !BitmapMetaData.isTransparent(file);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return BitmapMetaData.isTransparent(getFile());
    }

    public static boolean isReloadNoop() {
        return true;
    }

    public PLItemViewImage(Context context) {
        super(context);
    }

    public PLItemViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
