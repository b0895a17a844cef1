/*
 * A set of idle callbacks that is itself one; onIdle calls each member once, in HashSet order.
 */
package com.pelnoro.media_unit.interfaces;

import java.util.HashSet;

public class OnIdleListeners extends HashSet<OnIdleListener> implements OnIdleListener {
	
	public OnIdleListeners() {
		super();
	}
	
	public void	onIdle			() {
		for (OnIdleListener listener: this) {
			listener.onIdle();
		}
	}
	
}
