/*
 * Callback given both the previous and the new visibility as int values.
 */
package com.pelnoro.media_unit.interfaces;

public interface OnVisibilityChangeListener {

	public void onVisibilityChanged	(int oldValue, int newValue);
	
}
