/*
 * Generic callback invoked with a sender of type T through onSurfaceTextureUpdated.
 */
package com.pelnoro.media_unit.interfaces;

public interface OnFirstSurfaceTextureUpdatedListener<T> {
	
	public void 				onSurfaceTextureUpdated(T sender);
	
}
