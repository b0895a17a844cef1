/*
 * A set of remote-key handlers that stops at the first member whose onKey returns true and reports
 * the key handled; it returns false if none does or the set is empty.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.enums.PLRemoteConstants;

import java.util.HashSet;

public class OnRemoteListeners extends HashSet<OnRemoteListener> implements OnRemoteListener {

	@Override
	public boolean 				onKey				(PLRemoteConstants key) {
		for (OnRemoteListener listener: this) {
			if (listener.onKey(key)) {
				return true;
			}
		}
		return false;
	}

}
