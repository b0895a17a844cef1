/*
 * HashSet of queue progress listeners that is itself one, passing all six values unchanged to
 * every member.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.HashSet;

public class OnDataQueueProgressListeners extends HashSet<OnDataQueueProgressListener> implements OnDataQueueProgressListener{
	private boolean useMainLooper;	
	
	public OnDataQueueProgressListeners() {
		this(false);
	}
	
	public OnDataQueueProgressListeners(boolean useMainLooper) {
		this.useMainLooper = useMainLooper;
	}
	
	@Override
	public void onProgress(final int count, final int number, final long availableBytes, final long totalBytes, final long sumAvailableBytes, final long sumTotalBytes) {
		if(ListsEx.isEmpty(this))
			return;
		
		// With useMainLooper, a call from another thread is reposted to the UI thread with the
		// same arguments and returns at once; an empty set returns earlier, so nothing is posted.
		if(useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
	    	ThreadEx.runOnUIThread(new Runnable() {
	    	    public void run() {
	    	    	onProgress(count, number, availableBytes, totalBytes, sumAvailableBytes, sumTotalBytes);
	    	    }	
	    	});
	    	return;
		}  

		for(OnDataQueueProgressListener progressListener : this){
			progressListener.onProgress(count, number, availableBytes, totalBytes, sumAvailableBytes, sumTotalBytes);
		}
	}
}
