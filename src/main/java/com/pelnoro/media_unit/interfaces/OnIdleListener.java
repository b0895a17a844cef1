/*
 * Argument-less callback; implementers get onIdle with no sender or other detail.
 */
package com.pelnoro.media_unit.interfaces;

public interface OnIdleListener {
	
	public void					onIdle					();
	
}
