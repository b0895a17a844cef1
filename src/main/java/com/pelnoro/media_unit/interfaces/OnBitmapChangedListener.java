/*
 * Callback told which ImageView now holds which Bitmap.
 */
package com.pelnoro.media_unit.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnBitmapChangedListener {
	public void						onBitmapChanged		(ImageView sender, Bitmap b);
}
