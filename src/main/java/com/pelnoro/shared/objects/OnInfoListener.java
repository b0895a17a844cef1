/*
 * Callback receiving an info string; its one method does not use T.
 */
package com.pelnoro.shared.objects;

public interface OnInfoListener<T>{
	void onInfo(String info);
}
