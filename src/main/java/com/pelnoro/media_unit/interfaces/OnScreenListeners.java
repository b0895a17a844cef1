/*
 * A set of screen callbacks that is itself an OnScreenListener, forwarding each of the nine events
 * with unchanged arguments to every member. Each method copies the set into a new HashSet before
 * looping, so a listener that adds or removes listeners, itself included, during a callback does
 * not disturb the ongoing dispatch; the change applies from the next event. Members run in HashSet
 * iteration order, not insertion order.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.enums.EventStateConstants;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLPlace;
import com.pelnoro.media_unit.objects.PLViewState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLViewView;

import java.util.HashSet;

public class OnScreenListeners extends HashSet<OnScreenListener> implements OnScreenListener {

	@Override
	public void				onLayerRendered		(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> element) {
		// An exception thrown by a listener propagates out of this method and skips the members
		// not yet called; the same holds for every event here.
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onLayerRendered(sender, viewView, layerView, element);
		}
	}

	@Override
	public void			onViewRendered		(PLScreenView sender, PLViewView viewView) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onViewRendered(sender, viewView);
		}
	}
	
	@Override
	public void				onPlaceChanged		(PLScreenView sender, PLPlace place) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onPlaceChanged(sender, place);
		}
	}
	
	@Override
	public void				onStateChanged		(PLScreenView sender, PLViewState state) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onStateChanged(sender, state);
		}
	}

	@Override
	public void 			onLayerTick			(PLScreenView sender, PLViewView viewView, PLLayerView layerView) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onLayerTick(sender, viewView, layerView);
		}
	}

	@Override
	public void 			onLayerStateChanged	(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLListState state) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onLayerStateChanged(sender, viewView, layerView, state);
		}
	}
	
	@Override
	public void 			onTick				(PLScreenView sender) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			// Ticks use the same copy-then-loop path, so a listener removed during one tick is not
			// called on the next tick.
			listener.onTick(sender);
		}
	}
	
	@Override
	public void 			onPlaybackStateChanged	(PLScreenView sender) {
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onPlaybackStateChanged(sender);
		}
	}
	
	@Override
	public void 			onItemEventStateChanged	(PLItemViewBase<?> sender, EventStateConstants state) {
		// The item view is forwarded as the sender exactly as received.
		for (OnScreenListener listener: new HashSet<OnScreenListener>(this)) {
			listener.onItemEventStateChanged(sender, state);
		}
	}
}
