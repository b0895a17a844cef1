/*
 * A process-wide set of listeners that is itself a listener. The first add starts it, and a minute
 * later it registers receivers for time-zone and time-set broadcasts. Each receiver checks the
 * broadcast against state it saved, then cancels and reposts onDateTimeChanged 100 ms ahead
 * through ThreadEx.runOnUIThread, so a burst of broadcasts gives one call to every listener. The
 * time-zone path also requires the new zone to match the static pending timeZone.
 */
package com.pelnoro.shared.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.TimeZone;

public class DateTimeChangeListeners extends HashSet<DateTimeChangeListener> implements DateTimeChangeListener {

    private static DateTimeChangeListeners instance;

    public static DateTimeChangeListeners getInstance() {
        if (instance == null) {
            instance = new DateTimeChangeListeners();
        }
        return instance;
    }

    private static final String TAG = DateTimeChangeListeners.class.getSimpleName();

    private static final String ACTION_TIME_SET = "android.intent.action.TIME_SET";

    private boolean running = false;

    /**
     * Exceptions from registering are swallowed, leaving running true with no receivers.
     */
    private final Runnable registerReceivers = ()->{
        try{
            ContextEx.getInstance().registerReceiver(this.onTimezoneChangedReceiver,new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            ContextEx.getInstance().registerReceiver(this.onTimeChangedReceiver,new IntentFilter(ACTION_TIME_SET));
        }catch(Exception e) {}
    };

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Registration waits 60000 ms; a stop before then removes this callback, so nothing is
        // ever registered.
        ThreadEx.runOnUIThread(registerReceivers,60000L);
        Log.d(TAG, "started");
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Cancels a registration that is still pending; failures from unregistering receivers that
        // were never registered are absorbed below.
        ThreadEx.removeCallbacks(registerReceivers);
        try {
            ContextEx.unregisterReceiver(onTimeChangedReceiver);
            ContextEx.unregisterReceiver(onTimezoneChangedReceiver);
        } catch (Exception e) {
        }
        Log.d(TAG, "stopped");
    }

    private BroadcastReceiver onTimezoneChangedReceiver = new BroadcastReceiver() {
        // Last default zone this receiver saw, so repeat broadcasts for the same zone are ignored.
        private TimeZone timeZone;

        @Override
        public void onReceive(Context context, Intent intent) {
            TimeZone tz = TimeZone.getDefault();
            Log.d(DateTimeChangeListeners.class.getName(), "onTimezoneChangedReceiver : " + tz + " {\u00A0saved : " + (timeZone != null ? timeZone.getID() : "") + ", pending = " + (DateTimeChangeListeners.timeZone != null ? DateTimeChangeListeners.timeZone.getID() : "") + "}");
            if (ObjectEx.equals(timeZone, tz)) {
                return;
            }
            timeZone = tz;
            // Listeners fire only when the new zone equals the pending static timeZone; a switch
            // to any other zone just updates the saved value.
            tz = DateTimeChangeListeners.timeZone;
            if (ObjectEx.equals(timeZone, tz)) {
                Log.d(DateTimeChangeListeners.class.getName(), "onTimezoneChangedReceiver : UPDATE : " + tz + " {\u00A0saved : " + (timeZone != null ? timeZone.getID() : "") + ", pending = " + (DateTimeChangeListeners.timeZone != null ? DateTimeChangeListeners.timeZone.getID() : "") + "}");
                // Cancel then repost, so several broadcasts within 100 ms produce one
                // notification.
                ThreadEx.removeCallbacks(onDateTimeChanged);
                ThreadEx.runOnUIThread(onDateTimeChanged, 100);
            }
        }
    };

    public static TimeZone timeZone;

    private BroadcastReceiver onTimeChangedReceiver = new BroadcastReceiver() {
        private long offset;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wall clock minus time since boot only shifts when the clock is set; setting the
            // clock 30 s ahead raises it by 30000 and passes the 1000 ms check.
            long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            Log.d(DateTimeChangeListeners.class.getName(), "onTimeChangedReceiver : " + offset + " - " + this.offset);
            if (Math.abs(offset - this.offset) < 1000L) {
                return;
            }
            Log.d(DateTimeChangeListeners.class.getName(), "onTimeChangedReceiver : " + offset + " - " + this.offset + "!");
            this.offset = offset;
            ThreadEx.removeCallbacks(onDateTimeChanged);
            ThreadEx.runOnUIThread(onDateTimeChanged, 100);
        }
    };

    /**
     * Kept in a field so the same Runnable instance can be removed by removeCallbacks.
     */
    private Runnable onDateTimeChanged = this::onDateTimeChanged;

    @Override
    public void onDateTimeChanged() {
        // Listeners must not add or remove themselves here, since changing a HashSet during
        // iteration throws ConcurrentModificationException.
        for (DateTimeChangeListener listener : this) {
            listener.onDateTimeChanged();
        }
    }

    @Override
    public boolean add(DateTimeChangeListener listener) {
        start();
        return super.add(listener);
    }
}
