/*
 * A list of bitmap-change callbacks that is itself such a callback and forwards sender and bitmap
 * to each entry.
 */
package com.pelnoro.media_unit.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;

public class OnBitmapChangedListeners extends ArrayList<OnBitmapChangedListener> implements OnBitmapChangedListener {

	@Override
	public void						onBitmapChanged		(ImageView sender, Bitmap b) {
		// Runs in insertion order; since a list allows duplicates, a listener added twice is
		// called twice.
		for (OnBitmapChangedListener listener: this) {
			listener.onBitmapChanged(sender, b);
		}
	}

}
