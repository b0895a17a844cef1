/*
 * Abstract callback that subclasses implement to receive onFirstRender with a sender of type T.
 */
package com.pelnoro.media_unit.interfaces;

public abstract class OnFirstRenderListener<T> {
	
	public abstract void					onFirstRender		(T sender);
	
}
