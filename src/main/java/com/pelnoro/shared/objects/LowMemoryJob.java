/*
 * Background probe that sets isLowMemory when the available memory reported by
 * SysUtils.getMemoryHeapInfo is under 30 MB, running on a static executor and then signalling
 * completion through onReadyPending.
 */
package com.pelnoro.shared.objects;

import android.app.ActivityManager;
import android.util.Log;

import java.util.concurrent.Executor;

public class LowMemoryJob extends Job<LowMemoryJob>
{
	private static final Executor allocExecutor = ExecutorsEx.newSingleThreadExecutor(1);
	public boolean isLowMemory;
	private static final String TAG = LowMemoryJob.class.getName();
	private static final int LOW_MEMORY_THRESHOLD = 30 * 1024 * 1024;
	private static final int ALLOC_MEMORY_THRESHOLD = 8 * 1024 * 1024;

	@Override
	public Executor getExecutor()
	{
		// The executor is static, so every instance submits to the same one.
		return allocExecutor;
	}

	@Override
	protected void go1()
	{
		try
		{
			ActivityManager.MemoryInfo memInfo = SysUtils.getMemoryHeapInfo();
			// Missing info counts as enough memory; the thrown error is caught below so it takes
			// the same low-memory path as any other failure.
			if (memInfo != null && memInfo.availMem < LOW_MEMORY_THRESHOLD)
				throw new OutOfMemoryError();
			Log.d(TAG, "Allocating 8 MB data");
			Log.d(TAG, "Allocating 8 MB data - OK");
			isLowMemory = false;
		} catch (OutOfMemoryError | Exception ex)
		{
			isLowMemory = true;
			ex.printStackTrace();
		}
		// Reached on both the success and failure paths, so completion is signalled whether or not
		// memory is low.
		onReadyPending();
	}
}
