/*
 * Callback receiving the new PLPlaybackState whenever a playback change is reported.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.enums.PLPlaybackState;

public interface OnPlaybackChangeListener {
	
	public void onStateChanged(PLPlaybackState state);
	
}
