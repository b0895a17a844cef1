/*
 * Runs jobs of the same runtime subclass one at a time. go starts a job only when no job of its
 * class is busy, otherwise it pushes the job onto that class's waiting queue. onReady clears the
 * busy flag and restarts one waiting job. A static map from class to SyncJobState holds this state
 * and creates it on demand, and each state object is also the lock for its class.
 */
package com.pelnoro.shared.objects;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class SyncJob<T> extends Job<T> {
	
	private static final String TAG = SyncJob.class.getSimpleName();

	/**
	 * Reached only through the static synchronized getState, which guards it with the class lock.
	 */
	private static Map<Class,SyncJobState> states = new HashMap<>();
    
    private static synchronized SyncJobState getState(Class c) {
    	SyncJobState state = states.get(c);
    	if(state == null) {
    		state = new SyncJobState();
    		states.put(c, state);
    	}
    	return state;
    }
    
    private SyncJobState<T> getState() {
    	return getState(getClass());
    }
    
	public static boolean isSyncBusy(Class c) {
		return getState(c).isBusy;
	}
    
    private boolean isSyncBusy() {
    	return isSyncBusy(getClass());
    }
    
    private static void setIsSyncBusy(Class c, boolean isBusy) {
    	SyncJobState state = getState(c);
    	state.isBusy = isBusy;
	}
    
    private void setIsSyncBusy(boolean isBusy) {
    	setIsSyncBusy(getClass(), isBusy);
    }
    
    @Override
	public void go() {
    	synchronized(getState()) {
    		if(isSyncBusy()) {
    			// putting to queue
    			Log.d(TAG, "go delayed");
    			getState().queue.push(this);
    			return;
    		}
    		setIsSyncBusy(true);
    	}
    	super.go();
	}
    
    @Override
    protected void onReady() {
    	super.onReady();
    	// maintaining state
		SyncJob<T> job;
		synchronized(getState()) {
			setIsSyncBusy(false);
			// resuming next task on queue
			job = getState().queue.pop();
		}
		// The resumed job goes through go again, so if another job took the slot after the flag
		// was cleared, it is queued once more.
		if(job != null) {
			Log.d(TAG, "go resumed");
			job.go();
		}
    }

}
