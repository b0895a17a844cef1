package com.pelnoro.media_unit.interfaces;

import android.view.KeyEvent;

/**
 * Listeners are chained; returning true keeps later listeners from seeing the event.
 */
public interface OnKeyEventListener
{
	/**
	 *		
	 * @return
	 * 		True to stop event propagation	
	 */
	public boolean				onKeyEvent		(KeyEvent event);
	
}
