/*
 * Polls on FileEx's write executor whether a file's storage is mounted and notifies
 * OnChangedListenersOnUI when the result differs from the expected state or when an optional
 * countdown runs out. waitFor turns this into a wait: starting from an expected state of false, it
 * runs the runnable when the file is first seen mounted, or after maxTimeout on the UI thread, and
 * stops polling in both cases.
 */
package com.pelnoro.media_unit.utils;

import android.os.StatFs;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SdCardListener {
    public boolean state;
    /**
     * Values below TIMER_INTERVAL are raised to 1000 ms, and the field is read only when start
     * creates the timer.
     */
    public int interval = 1000;

    private static final int TIMER_INITIAL = 0;
    private static final int TIMER_INTERVAL = 1000;
    private static final int MAX_TIMEOUT = 10000;
    public OnChangedListeners<SdCardListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    private ThreadEx.ScheduledRunnable timer;
    private final File file;
    /**
     * Countdown in milliseconds left since start; 0 means no countdown.
     */
    private int timeout;

    public SdCardListener(File file){
        this.file = file;
    }

    public static void waitFor(File file, Runnable runnable){
        waitFor(file, runnable, MAX_TIMEOUT);
    }

    public static void waitFor(File file, Runnable runnable, int maxTimeout){
        SdCardListener listener = new SdCardListener(file);
        Runnable onTimeout = ()->{
            listener.stop();
            runnable.run();
        };
        ThreadEx.runOnUIThread(onTimeout, maxTimeout);
        // The change path removes the pending timeout callback before stopping the timer and
        // running the runnable.
        listener.OnChangedListenersOnUI.addOnce(item->{
            ThreadEx.removeCallbacks(onTimeout);
            listener.stop();
            runnable.run();
        });
        listener.start(false);
    }

    /**
     * If building a StatFs for the path throws, the result is false. After an OTA update,
     * existence alone counts as mounted; otherwise the file must also be readable.
     */
    public static boolean isMounted(File file){
        try {
            new StatFs(file.getAbsolutePath());
            if (UnitTypeConstants.isOtaUpdated()) {
                if(file.exists()){
                    return true;
                }
            }else{
                if(file.exists() && file.canRead()){
                    return file.canRead();
                }
            }
        } catch (Exception ignore){}
        return false;
    }

    public boolean isMounted(){
        return isMounted(this.file);
    }

    /**
     * A state change is reported and ends the tick, so the countdown doesn't also fire on that
     * tick. Otherwise each tick subtracts 1000 whatever the interval; e.g. start(false, 2500) with
     * no mount reports on the third tick, as 2500 goes to 1500, 500 and then -500, which is
     * clamped to 0.
     */
    public void onTick(){
        boolean mounted = isMounted();
        if(this.state != mounted){
            this.state = mounted;
            OnChangedListenersOnUI.onChanged(this);
            return;
        }
        if(timeout != 0){
            timeout = timeout - TIMER_INTERVAL;
            if(timeout <= 0){
                timeout = 0;
                OnChangedListenersOnUI.onChanged(this);
            }
        }
    }

    /**
     * Calling start while already running resets the state and countdown but keeps the existing
     * timer, so a changed interval only takes effect after stop.
     */
    public void start(boolean _state, int _timeout){
        timeout = _timeout;
        state = _state;
        if(timer == null) {
            timer = ThreadEx.scheduleWithFixedDelay(this::onTick,
                    FileEx.getWriteExecutor(),TIMER_INITIAL,Math.max(TIMER_INTERVAL,interval), TimeUnit.MILLISECONDS,SdCardListener.class.getName());
        }
    }

    public void start(boolean _state){
        start(_state, 0);
    }

    /**
     * Clearing the timer lets a later start schedule a new one.
     */
    public void stop(){
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
