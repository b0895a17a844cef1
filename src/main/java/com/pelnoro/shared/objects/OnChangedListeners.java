/*
 * Broadcasts a changed object to persistent listeners and to one-shot listeners that fire once and
 * are then removed. Between beginUpdates and endUpdates, calls collapse into one: only the last
 * object is kept and delivered at endUpdates. With useMainLooper, calls from other threads are
 * reposted to the UI thread.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OnChangedListeners<T> implements OnChangedListener<T>{
	private boolean updatesBatched;
	private T updatesBatchedPending = null;
	private boolean useMainLooper;
    private ConcurrentHashSet<OnChangedListener<T>> items;
    private ConcurrentHashSet<OnChangedListener<T>> itemsOnce;
    private boolean isPendingUIEvent = false;

    public OnChangedListeners() {
    	this.useMainLooper = false;
        this.items = new ConcurrentHashSet<OnChangedListener<T>>();
        this.itemsOnce = new ConcurrentHashSet<OnChangedListener<T>>();
    }
    
	public OnChangedListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;
		this.items = new ConcurrentHashSet<OnChangedListener<T>>();
		this.itemsOnce = new ConcurrentHashSet<OnChangedListener<T>>();
	}

    /**
     * Only the persistent set is cleared; one-shot listeners stay registered.
     */
    public void clear() {
        this.items.clear();
    }

	public void beginUpdates() {
		this.updatesBatched = true;
		this.updatesBatchedPending = null;
	}
	
	public void endUpdates() {
		this.updatesBatched = false;
		// For example, beginUpdates, onChanged(a), onChanged(b), endUpdates delivers only b, while
		// a batch with no calls or a last null object delivers nothing.
		if(updatesBatchedPending != null)
			this.onChanged(updatesBatchedPending);
	}
	
	
    public void remove(OnChangedListener<T> listener) {
        if(listener != null)
            this.items.remove(listener);
    }

	public void addOnce(OnChangedListener<T> listener) {
        if(listener != null) {
            if(itemsOnce == null)
                itemsOnce = new ConcurrentHashSet<OnChangedListener<T>>();

            this.itemsOnce.add(listener);
        }
	}

    public OnChangedListener<T> add(OnChangedListener<T> listener) {
        if(listener != null)
            this.items.add(listener);

        return listener;
    }

 	public void onChanged(final T object) {
        // The empty check comes before batching, so changes raised while no listener is registered
        // are not held for endUpdates.
        if(this.isEmpty())
           return;

    	if(this.updatesBatched){
    		this.updatesBatchedPending = object;
    		return;
    	}

        if(this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
        	if(this.isPendingUIEvent == false)
        		ThreadEx.runOnUIThread(new Runnable() {
	    	        public void run() {
	    	        	isPendingUIEvent = false;
	    	        	onChanged(object);
	    	    	}	
	    		});
            return;
        }

        if(itemsOnce != null) {
            List<OnChangedListener<T>> itemsOnceCopy = new ArrayList<OnChangedListener<T>>(itemsOnce);
            // The once set is cleared before the calls, so one-shot listeners run ahead of
            // persistent ones, and a listener re-added from its own callback waits for the next
            // change.
            itemsOnce.clear();
            for (OnChangedListener<T> next : itemsOnceCopy) {
                if (next == null)
                    continue;
                next.onChanged(object);
            }
        }

        for (OnChangedListener<T> next : items) {
            if (next == null)
                continue;
            next.onChanged(object);
        }
    }

    public boolean isEmpty() {
    	return ListsEx.isEmpty(items) && ListsEx.isEmpty(itemsOnce);
    }
}
