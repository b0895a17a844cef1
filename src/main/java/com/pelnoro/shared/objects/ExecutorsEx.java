/*
 * Builds thread pools whose threads come from one shared ThreadFactory per priority, created on
 * demand and reused.
 */
package com.pelnoro.shared.objects;

import android.util.ArrayMap;

import com.pelnoro.media_unit.utils.RuntimeUtils;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorsEx {

    private static final Map<Integer,ThreadFactory> threadFactories = new ArrayMap<>();

    /**
     * Synchronized because the ArrayMap cache is not thread-safe; the same priority always returns
     * the same factory instance.
     */
    public static synchronized ThreadFactory newThreadFactory(int priority) {
        ThreadFactory threadFactory = threadFactories.get(priority);
        if (threadFactory == null) {
            threadFactory = new FixedPriorityThreadFactory(priority);
            threadFactories.put(priority,threadFactory);
        }
        return threadFactory;
    }

    public static ThreadFactory newThreadFactory() {
        return newThreadFactory(2);
    }

    /**
     * At most one running and one waiting task; DiscardPolicy drops any further task silently, and
     * with keep-alive 0 the thread ends once the queue is empty.
     */
    public static ExecutorService newSingleTaskExecutor() {
        return new ThreadPoolExecutor(0,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(1),new ThreadPoolExecutor.DiscardPolicy());
    }

    public static Executor newSingleThreadExecutor() {
        return newSingleThreadExecutor(1);
    }

    public static Executor newSingleThreadExecutor(int priority) {
        ThreadFactory threadFactory = newThreadFactory(priority);
        // One worker at a time over an unbounded FIFO queue, so tasks run in order; it exits after
        // one idle second and restarts on the next task.
        return new ThreadPoolExecutor(0,1,1L, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(),threadFactory);
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor() {
        return new ScheduledThreadPoolExecutorEx(1,newThreadFactory());
    }

    private static int numberOfFixedThreads = 0;

    private static int getNumberOfFixedThreads() {
        if (numberOfFixedThreads == 0) {
            // Processor count clamped to 1 through 4 and computed once: 8 cores give 4.
            numberOfFixedThreads = Math.max(1,Math.min(4, RuntimeUtils.availableProcessors()));
        }
        return numberOfFixedThreads;
    }

    public static Executor newFixedThreadPool() {
        return newFixedThreadPool(getNumberOfFixedThreads());
    }

    public static Executor newFixedThreadPool(int nThreads) {
        ThreadFactory threadFactory = newThreadFactory();
        return Executors.newFixedThreadPool(nThreads,threadFactory);
    }

    public static Executor newThreadPool(int corePoolSize,int maximumPoolSize) {
        ThreadFactory threadFactory = newThreadFactory();
        // With an unbounded queue, threads beyond corePoolSize are never added, so maximumPoolSize
        // has no effect, except that a corePoolSize of 0 still gets one worker.
        return new ThreadPoolExecutor(corePoolSize,maximumPoolSize,1,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(),threadFactory);
    }
}
