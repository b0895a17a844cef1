/*
 * Generic callback pair receiving an entry of type S on add and on removal.
 */
package com.pelnoro.media_unit.interfaces;

public interface OnLogListener<S> {
	
	public void					onEntryAdded					(S entry);
	
	public void					onEntryRemoved					(S entry);
	
}
