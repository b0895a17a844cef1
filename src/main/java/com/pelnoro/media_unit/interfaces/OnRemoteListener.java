package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.enums.PLRemoteConstants;

/**
 * Remote keys arrive as PLRemoteConstants values rather than Android KeyEvents.
 */
public interface OnRemoteListener {
	
	/**
	 * Return true if the item handled the key event
	 */
	public boolean				onKey			(PLRemoteConstants key);
	
}
