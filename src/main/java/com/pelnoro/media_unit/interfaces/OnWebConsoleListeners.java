/*
 * A set of console-message callbacks that is itself one; onMessage hands the same message to each
 * member in HashSet order.
 */
package com.pelnoro.media_unit.interfaces;

import com.pelnoro.media_unit.objects.WebConsoleMessage;

import java.util.HashSet;

public class OnWebConsoleListeners extends HashSet<OnWebConsoleListener> implements OnWebConsoleListener {

	@Override
	public void onMessage(WebConsoleMessage webConsoleMessage) {
		for (OnWebConsoleListener listener: this) {
			listener.onMessage(webConsoleMessage);
		}
	}

}
