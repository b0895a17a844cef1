/*
 * Combines key-event callbacks in a set and reports an event as consumed as soon as one member
 * returns true.
 */
package com.pelnoro.media_unit.interfaces;

import android.view.KeyEvent;

import java.util.HashSet;

public class OnKeyEventListeners extends HashSet<OnKeyEventListener> implements OnKeyEventListener
{

	public OnKeyEventListeners() {
		super();
	}

	@Override
	public boolean					onKeyEvent				(KeyEvent event) {
		for (OnKeyEventListener listener: this)	{
			// Members after the consuming one are skipped; an empty set returns false.
			if (listener.onKeyEvent(event)) {
				return true;
			}
		}
		return false;
	}

}
