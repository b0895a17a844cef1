/*
 * Per-class busy flag and waiting jobs for SyncJob, also its lock.
 */
package com.pelnoro.shared.objects;

public class SyncJobState<T> {

	public boolean isBusy;
	public ConcurrentStack<SyncJob<T>> queue = new ConcurrentStack<>();
	
}
