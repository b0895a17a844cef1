/*
 * Holds log callbacks in a ConcurrentHashSet and relays entry additions and removals to each of
 * them. When built with useMainLooper true, a call made on any other thread is handed to
 * ThreadEx.runOnUIThread, which runs the same method again on the main thread, where the thread
 * check passes and the loop runs. Otherwise, or when already on the main thread, listeners are
 * called directly on the caller's thread.
 */
package com.pelnoro.media_unit.interfaces;

import android.os.Looper;

import com.pelnoro.shared.objects.ConcurrentHashSet;
import com.pelnoro.shared.objects.ThreadEx;

public class OnLogListeners<T> implements OnLogListener<T> {
	
	/**
	 * False by default; only the one-argument constructor can set it, and nothing changes it
	 * afterwards.
	 */
	private boolean							useMainLooper						= false;
	
	private ConcurrentHashSet<OnLogListener<T>>	
											items;
	
	public OnLogListeners() {
		super();
		this.items										= new ConcurrentHashSet<OnLogListener<T>>();
	}
	
	public OnLogListeners(boolean useMainLooper) {
		super();
		this.items										= new ConcurrentHashSet<OnLogListener<T>>();
		this.useMainLooper								= useMainLooper;
	}

	public void					clear							() {
		this.items.clear();
	}
	
	public void 				remove							(final OnLogListener<T> listener) {
		// A null argument is ignored rather than passed to the set.
		if (listener != null) this.items.remove(listener);
	}
	
	/**
	 * Checks membership first, so a listener already present is not added again by this method.
	 */
	public void					addOnce							(final OnLogListener<T> listener) {
		if (listener != null && !this.items.contains(listener)) this.items.add(listener); 
	}
	
	public void					add								(final OnLogListener<T> listener) {
		// Unlike addOnce, skips the membership check and leaves duplicate handling to the set.
		if (listener != null) this.items.add(listener); 
	}
	
	@Override
	public void					onEntryAdded					(final T entry) {
		// Decides by comparing the current thread with the main looper's thread; the re-posted
		// call carries the same entry and ends up in the else branch.
		if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
			ThreadEx.runOnUIThread(
					new Runnable() {
						@Override
						public void run() {
							onEntryAdded(entry);
						}
					}
			);
		}
		else 
		for (OnLogListener<T> listener: this.items) if (listener != null) listener.onEntryAdded(entry);
	}
	
	@Override
	public void					onEntryRemoved					(final T entry) {
		// Same thread hop as onEntryAdded, so removals reach listeners on the main thread when
		// useMainLooper is set.
		if (useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
			ThreadEx.runOnUIThread(
					new Runnable() {
						@Override
						public void run() {
							onEntryRemoved(entry);
						}
					}
			);
		}
		else 
		for (OnLogListener<T> listener: this.items) if (listener != null) listener.onEntryRemoved(entry);
	}
	
}
