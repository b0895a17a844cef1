/*
 * Loads a single bitmap as a Job, either from a file path or, when path is null, from a resource
 * id. The work runs in go1 on the executor that getExecutor returns. go1 leaves its result in the
 * public fields (bitmap, isAnimatedGif) and calls onReadyPending on every path except an abort.
 * Two workers are equal when their keys match without regard to case.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class BitmapWorker extends Job<BitmapWorker> {
	public Bitmap bitmap;
	public int resId;
	public String path;
	public int width;
	public int height;
	public int maxwidth;
	public int maxheight;
	public int cornerRadius;
	public boolean scaleAndCrop;
	
	public int srcwidth, srcheight;
	public int xres, yres;
	public int posx, posy;
    public String key;

	private static final String TAG = "BitmapWorker";

	/**
	 * Created once in the static block and returned for every instance, so all workers share this
	 * executor.
	 */
	protected static final Executor bitmapExecutor;

	static {
		bitmapExecutor = ExecutorsEx.newSingleThreadExecutor();
	}
	
	@Override
	public Executor getExecutor() 
	{
		return bitmapExecutor;		
	}	

	public boolean isAnimatedGif;
    public long mtime;

	@Override
	public boolean equals(Object o) {
		if ((o instanceof BitmapWorker) ) {
			return equals((BitmapWorker) o);
		} else {
			return false;
		}
	}

	/**
	 * StringUtils.equalsIgnoreCase treats two null keys as equal, so workers without a key compare
	 * equal.
	 */
	private boolean equals(BitmapWorker task) {
        return StringUtils.equalsIgnoreCase(key, task.key);
    }
	
	public BitmapWorker() {
	}

	public BitmapWorker(int resId,int width,int height) {
		this(resId,width,height,false);
	}

	public BitmapWorker(int resId,int width,int height,boolean scaleAndCrop){

		this.resId = resId;
		this.width = width;
		this.height = height;
		this.scaleAndCrop = scaleAndCrop;
	}

	public BitmapWorker(String path, int width, int height) {
		this(path,width,height,false);
	} 
	
	public BitmapWorker(String path, int width, int height, boolean scaleAndCrop) {

		this.path = path;
		this.width = width;
		this.height = height;
		this.scaleAndCrop = scaleAndCrop;
	}

	public BitmapWorker(String path, int width, int height, int srcwidth, int srcheight, int xres, int yres, int posx, int posy, boolean scaleAndCrop) {
		this(path,width,height,scaleAndCrop);
		this.srcwidth = srcwidth;
		this.srcheight = srcheight;
		this.xres = xres;
		this.yres = yres;
		this.posx = posx;
		this.posy = posy;
	}

	/**
	 * Aborts the job, drops its busy listeners and releases the bitmap reference.
	 */
	public void clear() {
		abort();
		OnBusyListenersOnUI.clear();

		bitmap = null;
	}

	@Override
	protected void go1() {
		// An aborted worker returns without calling onReadyPending.
		if(isAborted)
			return;
		try {
			if (path != null) {
				
				// Animated GIFs are not decoded. Only the flag is set, so the caller must handle
				// them itself.
				if (MultiMediaEx.isAnimatedGif(path)) {
					isAnimatedGif = true;
					onReadyPending();
					return;
				}				
								
				File file = new File(path);
				if (!file.exists()) {
					bitmap = null;
					onReadyPending();
					return;
				}

				// A null size from BitmapMetaData is treated as unreadable, and the full decode is
				// skipped.
				if (BitmapMetaData.getBitmapSize(path) == null) {
					bitmap = null;
					onReadyPending();
					return;
				}

				bitmap = BitmapUtils.loadBitmapFromLocal(path);				
				
				// isFullyTransparent also returns true for all-opaque-white images, so those are
				// discarded too.
				if (bitmap != null && BitmapUtils.isFullyTransparent(bitmap)) {
					Log.d(TAG, "Skipped transparent image with size " + bitmap.getWidth() + "x" + bitmap.getHeight());
					bitmap = null;
				}
				if (bitmap != null) {
					Log.d(TAG, "Loaded original image with size " + bitmap.getWidth() + "x" + bitmap.getHeight());
				}
				if(cornerRadius != 0) {
					bitmap = BitmapEx.getRoundedCornerBitmap(bitmap, cornerRadius);
				}
			} else {
             
                // Width and height only matter here, and a zero in either keeps the resource's own
                // size.
                bitmap=BitmapUtils.loadBitmapFromLocal(resId, width, height);

            }
		} catch (Exception e) {
            // keep whatever was loaded so far
        }
		// Reached after an exception as well, so listeners see whatever bitmap was set before the
		// failure.
		onReadyPending();

	}

}
