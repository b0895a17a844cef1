/*
 * Callback contract for a PLViewView's own render and tick events, plus layer render, state and
 * tick events that also carry the PLLayerView they came from.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLViewView;

public interface OnViewListener {
	
	public void			onRendered					(PLViewView viewView);
	
	public void			onLayerRendered				(PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> element);
	
	public void 		onTick						(PLViewView sender);

	public void 		onLayerStateChanged			(PLViewView sender, PLLayerView layerView, PLListState state);
	
	public void 		onLayerTick					(PLViewView sender, PLLayerView layerView);
}
