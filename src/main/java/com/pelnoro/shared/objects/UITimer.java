/*
 * Runs a task once or repeatedly on the UI thread through `ThreadEx`. The runnable currently
 * posted is kept so that `cancel` can remove it.
 */
package com.pelnoro.shared.objects;

import java.util.TimerTask;

public class UITimer {
    private boolean isCanceled = false;
    private Runnable runnable;

    public void execute(Runnable runnable, int delay) {
        this.runnable = runnable;
        ThreadEx.runOnUIThread(runnable, delay);
    }
    
    public void schedule(TimerTask task, long delay, long period) {
        // The posted runnable re-posts itself after each run with `period` as the delay, so each
        // gap is counted from the end of the previous run.
        ThreadEx.runOnUIThread(runnable = new Runnable() {
            @Override
            public void run() {
                if (isCanceled) {
                    return;
                }

                task.run();

                // Checked again after `task.run()` because the task itself may cancel the timer;
                // without this check it would re-post once more.
                if (isCanceled) {
                    return;
                }


                ThreadEx.runOnUIThread(runnable, period);
            }
        }, delay);
    }

    public void cancel() {
        isCanceled = true;
        if (runnable != null) {
            ThreadEx.removeCallbacks(runnable);
            runnable = null;
        }
    }
}
