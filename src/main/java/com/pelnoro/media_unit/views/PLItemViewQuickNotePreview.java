/*
 * Shows a static preview image of a quick note instead of the live page. reloadData sizes the
 * image view to the item's output width and height, fits the image centered, applies the corner
 * radius and loads the preview file from PLImporterQuicknotePreview asynchronously. Opacity and
 * overlapping rendering both come from whether that preview file is transparent.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.objects.PLItemQuickNote;
import com.pelnoro.media_unit.utils.importers.PLImporterQuicknotePreview;
import com.pelnoro.shared.objects.BitmapMetaData;
import com.pelnoro.shared.objects.SizeEx;

import java.io.File;

public class PLItemViewQuickNotePreview extends PLItemViewBase<PLItemQuickNote>
{
    protected ImageViewEx vwImage;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public PLItemViewQuickNotePreview(Context context) {
        super(context);
    }

    public PLItemViewQuickNotePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewQuickNotePreview(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

    ///////////////////////////////////////////////
    // ReloadData
    ///////////////////////////////////////////////

    @Override
    protected void reloadData() {
        // Needs both the item and the inflated image view; vwImage is null before onInflate.
        if (this.object == null) return;
        if (this.vwImage == null) return;

        SizeEx imageSize = this.getImageSize();
        // The target size comes from the item's outWidth and outHeight and is given to the view
        // before the image loads.
        this.vwImage.destinationWidth = imageSize.w;
        this.vwImage.destinationHeight = imageSize.h;
        this.vwImage.setScaleType(this.getImageScaleType());

        this.reloadCornerRadius();

        this.reloadImage();
    }

    protected void reloadImage()
    {
        // Visibility is set before loading so the view appears once the image is ready.
        this.vwImage.setVisibilityWhenReady(true);
        this.vwImage.setAsyncImage(this.getFile());
    }

    protected SizeEx getImageSize() {
        return new SizeEx(this.object.outWidth, this.object.outHeight);
    }

    private ImageViewEx.ScaleType getImageScaleType() {
        return (ImageViewEx.ScaleType.FIT_CENTER);
    }

    ///////////////////////////////////////////////
    // File
    ///////////////////////////////////////////////

    protected File getFile() {
        // Any failure returns null, and that null then reaches setAsyncImage and BitmapMetaData.
        try {return (PLImporterQuicknotePreview.getTarget(this.object).getFile()); }
        catch (Exception e) { }
        return (null);
    }

    ///////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_qnimage);
        this.vwImage = this.findViewById(R.id.vwImage);
        this.vwImage.placeHolderBitmap = false;
    }

    ///////////////////////////////////////////////
    // View Events
    ///////////////////////////////////////////////

    @Override
    public void reload() {
    }

    @Override
    public boolean isOpaque() {
        // Reads transparency from the file on every call; isOpaque and hasOverlappingRendering
        // always return opposite values.
        return ((!BitmapMetaData.isTransparent(getFile())));
    }

    @Override
    public boolean hasOverlappingRendering() {
        return (BitmapMetaData.isTransparent(getFile()));
    }
}
