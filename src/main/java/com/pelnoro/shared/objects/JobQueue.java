/*
 * Runs added jobs one after another as a single Job: go1 takes the head of queue, registers a
 * listener on that job whose onReady schedules the next go1, then starts it, and finishes through
 * onReadyPending once queue is empty. queued keeps every job ever added, so addOnce skips a job
 * even after it has run.
 */
package com.pelnoro.shared.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class JobQueue<T> extends Job<JobQueue<T>> {

    private static Executor jobQueueExecutor = ExecutorsEx.newSingleThreadExecutor();

    private List<Job<T>> queue = new ArrayList<>();
    private List<Job<T>> queued = new ArrayList<>();

    public List<Job<T>> getAll() {
        return ListsEx.clone(queued);
    }

    @Override
    public Executor getExecutor() {
        // Static and shared by all queues; addOnce and go1 both run on it.
        return jobQueueExecutor;
    }

    public void addOnce(final Job<T> job) {
        getExecutor().execute(
            () -> {
                if (!queued.contains(job)) {
                    queued.add(job);
                    queue.add(job);
                }
            }
        );
    }

    @Override
    protected void go1() {
        if (ListsEx.isEmpty(queue)) {
            onReadyPending();
            return;
        }

        Job<T> job = queue.get(0);
        queue.remove(0);
        job.OnBusyListeners.add(new OnReadyListener<T>() {
            public void onReady(T object) {
                // run recursively
                getExecutor().execute(JobQueue.this::go1);
            }
        });
        job.go();
    }

    public int size() {
        return queued.size();
    }

    public boolean isEmpty() {
        return ListsEx.isEmpty(queue);
    }
}
