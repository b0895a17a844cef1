/*
 * A set of layer callbacks that is itself an OnLayerListener, forwarding each of its three events
 * unchanged to every member. Every method iterates a fresh copy of the set, so a listener may add
 * or remove listeners, itself included, during a callback without disturbing the loop; such
 * changes take effect from the next event.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.views.PLItemViewBase;
import com.pelnoro.media_unit.views.PLLayerView;

import java.util.HashSet;

public class OnLayerListeners extends HashSet<OnLayerListener> implements OnLayerListener {

	@Override
	public void				onRendered			(PLLayerView layerView, PLItemViewBase<?> itemView) {
		for (OnLayerListener listener: new HashSet<OnLayerListener>(this)) {
			listener.onRendered(layerView, itemView);
		}
	}

	@Override
	public void				onStateChanged		(PLLayerView sender, PLListState state) {
		for (OnLayerListener listener: new HashSet<OnLayerListener>(this)) {
			listener.onStateChanged(sender, state);
		}
	}

	@Override
	public void				onTick				(PLLayerView sender) {
		for (OnLayerListener listener: new HashSet<OnLayerListener>(this)) {
			listener.onTick(sender);
		}
	}

}
