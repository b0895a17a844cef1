package com.pelnoro.shared.objects;

import java.util.concurrent.ThreadFactory;

/**
 * Like LowPriorityThreadFactory, but every thread gets the priority given to the constructor.
 */
public class FixedPriorityThreadFactory implements ThreadFactory
{
	private final int priority;

	public FixedPriorityThreadFactory(int priority)
	{
		this.priority = priority;
	}

	public Thread newThread(Runnable inRunnable)
	{
		Thread t = new Thread(inRunnable);
		t.setPriority(priority);
		return t;
	}
}
