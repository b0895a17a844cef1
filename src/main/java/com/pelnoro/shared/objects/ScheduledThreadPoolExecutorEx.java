/*
 * Extends the scheduled executor in two ways. Each constructor turns on remove-on-cancel, so
 * cancelled tasks leave the work queue at once instead of waiting for their delay.
 * schedule(Runnable) and scheduleWithFixedDelay wrap their tasks in a runnable that catches and
 * prints any Exception or Error. Because of this, a failing fixed-delay task keeps being
 * rescheduled instead of being suppressed by the executor. scheduleAtFixedRate and the Callable
 * form of schedule are not overridden, so their tasks run unwrapped.
 */
package com.pelnoro.shared.objects;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ScheduledThreadPoolExecutorEx extends ScheduledThreadPoolExecutor {

    public void setRemoveOnCancelPolicyA(boolean enable) {
        // The method is looked up through ClassEx and invoked by reflection, and this is only
        // attempted from Lollipop on. An invocation failure is printed and the policy is left
        // unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Method method = ClassEx.getMethod(this.getClass(), "setRemoveOnCancelPolicy", boolean.class);
            if (method != null)
                try {
                    method.invoke(this, enable);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
        }
    }

    public ScheduledThreadPoolExecutorEx(int corePoolSize) {
        super(corePoolSize);
        // Each constructor applies the policy right after super, so no task can be queued before
        // it takes effect.
        setRemoveOnCancelPolicyA(true);
    }

    public ScheduledThreadPoolExecutorEx(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        setRemoveOnCancelPolicyA(true);
    }

    public ScheduledThreadPoolExecutorEx(int corePoolSize, RejectedExecutionHandler handler) {
        super(corePoolSize, handler);
        setRemoveOnCancelPolicyA(true);
    }

    public ScheduledThreadPoolExecutorEx(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, threadFactory, handler);
        setRemoveOnCancelPolicyA(true);
    }

    @Override
    public ScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return super.scheduleWithFixedDelay(wrapRunnable(command), initialDelay, delay, unit);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return super.schedule(wrapRunnable(command), delay, unit);
    }

    private Runnable wrapRunnable(Runnable command) {
        return new LogOnExceptionRunnable(command);
    }

    private static class LogOnExceptionRunnable implements Runnable {
        private Runnable theRunnable;

        public LogOnExceptionRunnable(Runnable theRunnable) {
            super();
            this.theRunnable = theRunnable;
        }

        @Override
        public void run() {
            try {
                // A throw is printed and swallowed, so the executor sees a normal completion and
                // the future holds no exception.
                theRunnable.run();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }
}
