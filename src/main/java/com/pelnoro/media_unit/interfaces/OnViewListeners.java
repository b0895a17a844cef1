/*
 * A set of view callbacks that is itself an OnViewListener, passing each of its five events
 * unchanged to every member. Each method loops over a new copy of the set, so listeners can
 * register or unregister others, or themselves, during a callback; the change shows from the next
 * event. Members run in HashSet order, and an exception from one ends the loop for the rest.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;
import com.pelnoro.media_unit.views.PLViewView;

import java.util.HashSet;

public class OnViewListeners extends HashSet<OnViewListener> implements OnViewListener {

	@Override
	public void onLayerRendered(PLViewView viewView, PLLayerView layerView, PLItemViewBase<?> element) {
		for (OnViewListener listener: new HashSet<OnViewListener>(this)) {
			listener.onLayerRendered(viewView, layerView, element);
		}
	}
	
	@Override
	public void 			onTick				(PLViewView sender) {
		for (OnViewListener listener: new HashSet<OnViewListener>(this)) {
			listener.onTick(sender);
		}
	}
	
	@Override
	public void onRendered(PLViewView viewView) {
		for (OnViewListener listener: new HashSet<OnViewListener>(this)) {
			listener.onRendered(viewView);
		}
	}

	@Override
	public void onLayerTick(PLViewView sender, PLLayerView layerView) {
		for (OnViewListener listener: new HashSet<OnViewListener>(this)) {
			listener.onLayerTick(sender, layerView);
		}
	}

	@Override
	public void onLayerStateChanged(PLViewView sender, PLLayerView layerView, PLListState state) {
		for (OnViewListener listener: new HashSet<OnViewListener>(this)) {
			listener.onLayerStateChanged(sender, layerView, state);
		}
	}
	
}
