/*
 * Callback receiving the object that changed.
 */
package com.pelnoro.shared.objects;

@FunctionalInterface
public interface OnChangedListener<T> {
	void onChanged(T object);
}
