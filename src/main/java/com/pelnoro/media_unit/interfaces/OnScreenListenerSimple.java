/*
 * No-op implementation of every OnScreenListener method, so a subclass or anonymous class can
 * override only the events it needs while the rest do nothing.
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

/**
 * Not abstract, so it can also be registered directly as a listener that ignores every event.
 */
public class OnScreenListenerSimple implements OnScreenListener {

	@Override
	public void onTick(PLScreenView sender) {
	}

	@Override
	public void onStateChanged(PLScreenView sender, PLViewState state) {
	}

	@Override
	public void onPlaybackStateChanged(PLScreenView sender) {
	}

	@Override
	public void onPlaceChanged(PLScreenView sender, PLPlace place) {
	}

	@Override
	public void onLayerTick(PLScreenView sender, PLViewView viewView, PLLayerView layerView) {
	}

	@Override
	public void onLayerStateChanged(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLListState state) {
	}

	/**
	 * Receives the full chain from screen through view and layer to the rendered item; ignored
	 * here.
	 */
	@Override
	public void onLayerRendered(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> element) {
	}

	/**
	 * Its sender is an item view, not the screen; ignored here.
	 */
	@Override
	public void onItemEventStateChanged(PLItemViewBase<?> sender, EventStateConstants state) {
	}

	@Override
	public void onViewRendered(PLScreenView sender, PLViewView viewView) {
	}


}
