/*
 * Callback receiving one WebConsoleMessage per call.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.WebConsoleMessage;

public interface OnWebConsoleListener {

	public void onMessage(WebConsoleMessage webConsoleMessage);
	
}
