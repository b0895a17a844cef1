/*
 * HashSet of progress listeners that is itself one, forwarding each pair of byte counts to every
 * member. With useMainLooper, calls from other threads are reposted to the UI thread; an empty set
 * does nothing.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.HashSet;

public class OnDataProgressListeners extends HashSet<OnDataProgressListener> implements OnDataProgressListener{
	private boolean useMainLooper;	
	
	public OnDataProgressListeners() {
		this(false);
	}
	
	public OnDataProgressListeners(boolean useMainLooper) {
		this.useMainLooper = useMainLooper;
	}
	
	@Override
	public void onProgress(final long availableBytes, final long totalBytes) {
		if(ListsEx.isEmpty(this))
			return;
		
		if(useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
		    ThreadEx.runOnUIThread(() -> onProgress(availableBytes, totalBytes));
		    return;
		}  

		for(OnDataProgressListener progressListener : this){
			progressListener.onProgress(availableBytes, totalBytes);
		}
	}
}
