/*
 * Pairs a value with its creation time so isCached can judge whether it is still fresh.
 */
package com.pelnoro.media_unit.interfaces;

import java.util.Date;

public class OnStatListenerValue<T> {
	
	public T 								value;
	
	public Date								date;
	
	public OnStatListenerValue(T value) {
		super();
		this.value										= value;
		// Taken at construction only; reassigning value does not refresh it.
		this.date										= new Date();
	}
	
	public static boolean 			isCached			(OnStatListenerValue value, int cache) {
		if (value == null) {
			return false;
		}
		Date d											= new Date();
		// Example: created 400 ms ago with cache 1000 gives true, while a diff of 0 gives false.
		long diff										= d.getTime() - value.date.getTime();
		
		// Cached only while the value is younger than the given interval
		return (diff > 0 && diff < cache);
	}
	
}
