/*
 * Two-method contract with start and stop calls that take no arguments and return nothing.
 */
package com.pelnoro.media_unit.interfaces;

public interface OnStatListener {

	public void 	start		();
	
	public void 	stop		();
}
