/*
 * Requests a garbage collection every two hours on generic Android units. onStartup creates the
 * single instance and starts it; each tick is posted on the UI thread, handed to a single-thread
 * executor where System.gc runs, and then posted again. pause and resume stop and restart the
 * timer, and isRunning only reports whether the instance exists.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.Executor;

public class PLMemGcService {

    private static PLMemGcService instance = null;
    /**
     * Created on the first tick and then reused for every later one.
     */
    private static Executor executor = null;
    private static Executor getExecutor() {
        if(executor == null) {
            executor = ExecutorsEx.newSingleThreadExecutor(1);
        }
        return executor;
    }
    private final static int INTERVAL = 1000 * 60 * 60 * 2;

    // Posted on the UI handler, so stop() can remove it; it hands the tick to the executor.
    private final Runnable tickRunnable = () -> ThreadEx.runOnExecutor(getExecutor(), this::onTick);

    public void start() {
        ThreadEx.runOnUIThread(tickRunnable, INTERVAL);
    }

    private void onTick() {
        try {
            System.gc();
        }catch (Exception ignored) {
        }
        // Posting again from the executor after the collection keeps two hours between ticks.
        ThreadEx.runOnUIThread(tickRunnable, INTERVAL);
    }

    public void stop() {
        ThreadEx.removeCallbacks(tickRunnable);
    }

    public static void pause() {
        if(instance != null) {
            instance.stop();
        }
    }

    public static void resume(){
        if(instance != null) {
            instance.start();
        }
    }

    protected static PLMemGcService getInstance() {
        if (instance == null) {
            instance = new PLMemGcService();
        }
        return (instance);
    }

    /**
     * Other unit types never create the instance, so pause, resume and isRunning find none.
     */
    public static void onStartup() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitType();
        if(UnitTypeConstants.isGenericAndroid(unitType)) {
            getInstance().start();
        }
    }

    public static boolean isRunning() {
        return (instance != null);
    }
}
