/*
 * Empty implementation of Android's TextureView.SurfaceTextureListener, so callers override only
 * the callbacks they need.
 */
package com.pelnoro.media_unit.interfaces;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class SurfaceTextureListenerSimple implements TextureView.SurfaceTextureListener {

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself, leaving its
		// release to the overriding code.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

}
