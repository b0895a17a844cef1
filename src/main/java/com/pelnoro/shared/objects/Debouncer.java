/*
 * Runs a task at once on the first execute. All calls made while it runs or during the following
 * interval fold into one trailing run, and this repeats until an interval passes with no calls.
 * The suppressing and suppressed flags are only touched on one static single-thread executor
 * shared by every instance, which serializes their updates.
 */
package com.pelnoro.shared.objects;

import java.util.concurrent.Executor;

public class Debouncer {

    private static final Executor queueExecutor = ExecutorsEx.newSingleThreadExecutor();

    private final int interval;

    private final Runnable runnable;
    private final Executor executor;

    private boolean suppressing;
    private boolean suppressed;

    public Debouncer(int interval, Runnable runnable, Executor executor){
        this.interval = interval;
        this.runnable = runnable;
        this.executor = executor;
    }

    public Debouncer(int interval,Runnable runnable) {
        this(interval,runnable,null);
    }

    public void execute() {
        queueExecutor.execute(this::executeNow);
    }

    private void executeNow() {
        // Example: calls A, B and C in quick succession run the task twice, once for A and once
        // after the interval for B and C together.
        if (this.suppressing) {
            this.suppressed = true;
        } else {
            this.suppressing = true;
            // With no executor the task runs via ThreadEx.runOnUIThread.
            if (this.executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Debouncer.this.runnable.run();
                        // The interval is counted from the end of the run, not its start.
                        ThreadEx.runOnExecutor(Debouncer.queueExecutor,()->Debouncer.this.sendSuppressed(),Debouncer.this.interval);
                    }
                });
            } else {
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Debouncer.this.runnable.run();
                        ThreadEx.runOnExecutor(Debouncer.queueExecutor,()->Debouncer.this.sendSuppressed(),Debouncer.this.interval);
                    }
                });
            }
        }
    }

    private void sendSuppressed() {
        if (this.suppressed) {
            this.suppressed = false;
            if (this.executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Debouncer.this.runnable.run();
                        ThreadEx.runOnExecutor(Debouncer.queueExecutor,()->Debouncer.this.sendSuppressed(),Debouncer.this.interval);
                    }
                });
            } else {
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Debouncer.this.runnable.run();
                        ThreadEx.runOnExecutor(Debouncer.queueExecutor,()->Debouncer.this.sendSuppressed(),Debouncer.this.interval);
                    }
                });
            }
        } else {
            // A quiet interval ends the cycle, so the next execute runs immediately.
            this.suppressing = false;
        }
    }
}
