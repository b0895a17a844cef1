/*
 * Creates plain threads at priority 2, below the default Thread.NORM_PRIORITY of 5, for background
 * work.
 */
package com.pelnoro.shared.objects;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory
{
	public Thread newThread(Runnable inRunnable)
	{
		Thread t = new Thread(inRunnable);
		t.setPriority(2);
		return t;
	}
}
