/*
 * A set of visibility callbacks that is itself one, passing old and new values to each member.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.shared.objects.ListsEx;

import java.util.ArrayList;
import java.util.HashSet;

public class OnVisibilityChangeListeners extends HashSet<OnVisibilityChangeListener> implements OnVisibilityChangeListener {

	@Override
	public void onVisibilityChanged(int oldValue, int newValue) {
		// Loops over the result of ListsEx.filter on a list copy, never the set itself, so changes
		// to the set mid-dispatch do not affect this call.
		for (OnVisibilityChangeListener listener: ListsEx.filter(new ArrayList<OnVisibilityChangeListener>(this))) {
			listener.onVisibilityChanged(oldValue, newValue);
		}
	}

}
