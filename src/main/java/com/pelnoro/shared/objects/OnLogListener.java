/*
 * Callback receiving a text string; its one method does not use T.
 */
package com.pelnoro.shared.objects;

public interface OnLogListener<T> {
	void onLog(String text);
}
