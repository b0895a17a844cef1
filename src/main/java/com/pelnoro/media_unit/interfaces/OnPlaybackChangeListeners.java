/*
 * A set of playback callbacks that is itself one; onStateChanged loops over a copy of the set, so
 * listeners may add or remove entries while the dispatch runs.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.enums.PLPlaybackState;

import java.util.HashSet;

public class OnPlaybackChangeListeners extends HashSet<OnPlaybackChangeListener> implements OnPlaybackChangeListener {
	
	public OnPlaybackChangeListeners() {
		super();
	}
	
	@Override
	public void					onStateChanged					(PLPlaybackState state) {
		for (OnPlaybackChangeListener listener: new HashSet<OnPlaybackChangeListener>(this)) {
			listener.onStateChanged(state);
		}
	}

}
