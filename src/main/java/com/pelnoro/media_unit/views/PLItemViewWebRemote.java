/*
 * Displays a web item as an image rendered remotely and refreshes it on a timer. reloadData sizes
 * the image view from the item's output size and calls reloadImage, which creates at most one
 * renderer per view and starts reloadRenderer. Each finished render hops to the UI thread, shows
 * the rendered file if the view still holds the same item, and schedules the next request after
 * the refresh interval. onDestroy clears the image and nulls the renderer, so the next scheduled
 * reloadRenderer returns without requesting and the loop ends.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.objects.PLItemWeb;
import com.pelnoro.media_unit.utils.PLWebRemoteRenderer;
import com.pelnoro.media_unit.utils.PLWebRenderer;
import com.pelnoro.media_unit.utils.importers.PLImporterWebRemote;
import com.pelnoro.shared.objects.BitmapWorker;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.ThreadEx;

public class PLItemViewWebRemote extends PLItemViewBase<PLItemWeb> {
    private static final String TAG = "PLItemViewWebRemote";

    private ImageViewEx vwImage;
    /**
     * Non-null while a refresh loop runs; reloadImage uses it as a guard so the loop starts only
     * once.
     */
    private PLWebRemoteRenderer renderer;

    public PLItemViewWebRemote(Context context) { super(context); }
    public PLItemViewWebRemote(Context context, AttributeSet attrs)  { super(context, attrs); }
    public PLItemViewWebRemote(Context context, AttributeSet attrs, int defStyle)  { super(context, attrs, defStyle); }

    /**
     * The item's output width and height become the image view's destination size in reloadData.
     */
    protected SizeEx getImageSize() {
        return new SizeEx(object.outWidth, object.outHeight);
    }
    private ImageView.ScaleType getImageScaleType() { return ImageView.ScaleType.FIT_CENTER; }

    @Override
    protected void reloadData() {
        // reloadData needs both an item and the inflated image view; onInflate calls it after
        // vwImage is found.
        if (object == null) return;
        if (vwImage == null) return;

        SizeEx imageSize = getImageSize();
        vwImage.destinationWidth = imageSize.w;
        vwImage.destinationHeight = imageSize.h;

        vwImage.setScaleType(getImageScaleType());

        reloadCornerRadius();
        reloadImage();
    }

    @Override
    public void reload() {
        // Goes straight to reloadImage, which does nothing while a renderer exists, so a running
        // loop is not restarted.
        reloadImage();
    }

    protected void reloadImage() {
        if (object == null) return;
        if (renderer != null) return;

        Log.d(TAG, "Loaded image for " + object.id);

        renderer = PLWebRemoteRenderer.createFor(object);
        reloadRenderer();
    }

    /**
     * The item's refresh time is in seconds and is turned into milliseconds: 30 gives 30000. Zero
     * means the default of ten minutes, 10 × 60 × 1000 = 600000 ms.
     */
    private int getRefreshTime() {
        if (object.getRefreshTime() != 0)
            return object.getRefreshTime() * 1000;
        return 10 * 60 * 1000;
    }
    private void reloadRenderer() {
        if (renderer == null) return;

        renderer.request(new OnReadyListener<PLWebRenderer>() {
            @Override
            public void onReady(final PLWebRenderer object) {

                ThreadEx.runOnUIThread(new Runnable() {
                    public void run() { try {
                        // A result that arrives after this view was given another item is dropped,
                        // and since nothing is rescheduled on that branch, that loop stops.
                        if (PLItemViewWebRemote.this.object.id == object.getObject().id) {
                            Log.d(TAG, "Reloaded image for " + object.getObject().id);
                            // The rendered image is read from the file at the importer's target
                            // for this item.
                            vwImage.setAsyncImage(PLImporterWebRemote.getTarget(object.getObject()).getFile());
                            // Only a matching result schedules the next request, delayed by
                            // getRefreshTime.
                            ThreadEx.runOnUIThread(() -> reloadRenderer(), getRefreshTime());
                        } else {
                            Log.d(TAG, "Skipped image, too late, for " + object.getObject().id
                                    + " (new object id = " + PLItemViewWebRemote.this.object.id + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
                });
            }
        });
    }

    @Override
    protected void onInflate(Context context) {
        // 1) inflate UI
        setContentView(R.layout.itemview_web_remote);

        vwImage = (ImageViewEx)findViewById(R.id.vwImage);
        vwImage.placeHolderBitmap = false;

        // 2) load data
        reloadData();
    }

    @Override
    public void onDestroy() {
        if (vwImage != null) {
            // Detaches the async image worker before clearing the bitmap.
            vwImage.setAsyncImage((BitmapWorker)null);
            vwImage.setImageBitmap(null);
        }

        // Nulling the renderer makes any later scheduled reloadRenderer call return early.
        renderer = null;
        super.onDestroy();
    }
}
