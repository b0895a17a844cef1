/*
 * HashSet of info listeners that is itself one, forwarding each info string to every member. With
 * useMainLooper, calls from other threads are reposted to the UI thread; an empty set does
 * nothing.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.HashSet;

public class OnInfoListeners<T> extends HashSet<OnInfoListener<T>> implements OnInfoListener<T>{
	private boolean useMainLooper;	
	
	public OnInfoListeners() {
		this(false);
	}
	
	public OnInfoListeners(boolean useMainLooper) {
		this.useMainLooper = useMainLooper;
	}
	
	@Override
	public void onInfo(final String info) {
		if(ListsEx.isEmpty(this))
			return;
		
		if(useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
		    ThreadEx.runOnUIThread(() -> onInfo(info));
		    return;
		}  

		for(OnInfoListener<T> infoListener : this){
			infoListener.onInfo(info);
		}
	}
}
