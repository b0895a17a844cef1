/*
 * Batches runnables: each add queues one and schedules onTick through ThreadEx.runOnUIThread after
 * delay. Each tick swaps in a fresh list before running the old one, so runnables added while it
 * runs wait for a later tick.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncUI {
	
	private static final String TAG = SyncUI.class.getSimpleName();

	private static List<Runnable> queue = new ArrayList<Runnable>();

	public static void add(Runnable r, int delay) {
		queue.add(r);
		ThreadEx.runOnUIThread(() -> onTick(), delay);
	}

	public static void add(Runnable r) {
		add(r, 100);
	}
	
	/**
	 * A tick that finds the list already drained by an earlier tick runs nothing.
	 */
	public static void onTick() {
		List<Runnable> oldQueue = queue;
    	queue = new ArrayList<Runnable>();
    	
    	Log.d(TAG, "OnTick with "+ListsEx.size(oldQueue)+ " items");
    	for(Runnable r : oldQueue) {
    		r.run();
    	}
	}
	
}
