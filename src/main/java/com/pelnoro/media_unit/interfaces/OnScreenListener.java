/*
 * Callback contract for observers of a PLScreenView, covering its own state, place, tick and
 * playback changes. Layer events also carry the PLViewView and PLLayerView they came from, and
 * view render events the PLViewView.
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

public interface OnScreenListener {
	
	public void			onStateChanged				(PLScreenView sender, PLViewState state);

	public void			onLayerRendered				(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> element);
	
	public void			onViewRendered				(PLScreenView sender, PLViewView viewView);
	
	public void			onPlaceChanged				(PLScreenView sender, PLPlace place);
	
	public void 		onLayerStateChanged			(PLScreenView sender, PLViewView viewView, PLLayerView layerView, PLListState state);
	
	public void 		onLayerTick					(PLScreenView sender, PLViewView viewView, PLLayerView layerView);
	
	public void 		onTick						(PLScreenView sender);

	/**
	 * Carries no state value; listeners read whatever they need from the sender.
	 */
	public void 		onPlaybackStateChanged		(PLScreenView sender);

	/**
	 * Unlike the other methods, its sender is an item view rather than the screen.
	 */
	public void 		onItemEventStateChanged		(PLItemViewBase<?> sender, EventStateConstants state);

}
