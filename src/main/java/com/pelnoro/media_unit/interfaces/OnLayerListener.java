/*
 * Callback contract with the PLLayerView as sender, reporting a list state change, an item view
 * being rendered, and each tick.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;

public interface OnLayerListener {
	
	public void			onStateChanged				(PLLayerView sender, PLListState state);

	public void			onRendered					(PLLayerView sender, PLItemViewBase<?> element);
	
	public void			onTick						(PLLayerView sender);
}
