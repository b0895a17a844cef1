/*
 * Decides whether the display should be in DPMS (powered-down) mode and applies that decision to
 * the platform, wake locks and the main window. isActive() checks, in order, the pause flag, a
 * stack of timed overrides added through add(), a five-minute timeout on a successful but empty
 * server response, a thirty-minute timeout while the unit is unassigned, and finally the loaded
 * dpms schedule. start() begins a self-rescheduling tick on the UI thread that stores the upcoming
 * schedule range in pending and re-evaluates the state; add(), remove(), pause() and resume()
 * re-evaluate at once. Changes reach onStateChanged(), which switches DPMS and notifies both
 * listener sets.
 */
package com.pelnoro.media_unit.utils;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLProductTypeConstants;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSchedules;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.PowerManagerEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PLDpmsService {

    private static final String TAG = PLDpmsService.class.getName();


    /**
     * 30 minutes (1,800,000 ms) that the unit may stay unassigned before isActive() reports DPMS.
     */
    private static final int TIMEOUT_PENDING_ACTIVATION = 30 * 60 * 1000;
    /**
     * 5 minutes (300,000 ms) that an empty successful response is tolerated before isActive()
     * reports DPMS.
     */
    private static final int TIMEOUT_PENDING_DATA = 5 * 60 * 1000;

    private static PLDpmsService instance;
    /**
     * Last state passed to onStateChanged(); null until the first evaluation, and true means DPMS
     * is on.
     */
    private Boolean state = null;
    /**
     * While set, isActive() returns false regardless of overrides and schedule.
     */
    private boolean paused = false;

    /**
     * Screen wake lock held only while out of DPMS; released on entering DPMS and replaced on each
     * re-exit.
     */
    private PowerManager.WakeLock screenWakeLock;
    /**
     * Range computed by the latest tick that had a response; null when none was found or the
     * lookup failed.
     */
    private static DateRange pending;
    /**
     * Counts re-applications of an unchanged true state in onState(); it is reset only when an
     * unchanged false arrives.
     */
    private int trueCount;

    public static DateRange getPending() {
        return pending;
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Pausing forces the display out of DPMS, because isActive() then returns false.
     */
    public void pause() {
        paused = true;
        reloadState();
    }

    /**
     * isRunning() always returns true here, so every call re-evaluates isActive() and passes the
     * result to onState().
     */
    private void reloadState(){
        if (!isRunning()) return;
        onState(isActive());
    }

    public void resume() {
        paused = false;
        reloadState();
    }

    /**
     * Returns the same field as getState().
     */
    public Boolean getLastKnownState(){
        return this.state;
    }

    public Boolean getState(){
        return this.state;
    }

    /**
     * Override stack with the newest entry first; isActive() reads only the head, so a new
     * override hides older ones until it expires or is removed.
     */
    private final List<DpmsState> states = new ArrayList<>();

    public OnChangedListeners<PLDpmsService> OnChangedListeners = new OnChangedListeners<>();
    public OnChangedListeners<PLDpmsService> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    /**
     * Removes only the first override with a matching id; an unknown id is ignored.
     */
    public void remove(int id) {
        for (DpmsState state: states) {
            if (state.id == id){
                remove(state);
                break;
            }
        }
    }

    /**
     * Cancelling the disposer stops the scheduled expiry from firing later; the state is
     * re-evaluated only when something was actually removed.
     */
    public void remove(DpmsState state) {
        if (ListsEx.contains(states, state)){
            Log.d(TAG, "isActive - removed state");
            states.remove(state);
            if (state.disposer != null){
                ThreadEx.removeCallbacks(state.disposer);
            }
            reloadState();
        }
    }

    /**
     * The long is cast to int, so durations above Integer.MAX_VALUE ms (about 24.8 days) wrap
     * around.
     */
    public DpmsState add(boolean state, long duration) {
        return add(state, (int)duration);
    }

    /**
     * Same flow as add(boolean, int) but builds a DpmsStateInterval that also carries on and off
     * durations for its getState().
     */
    public DpmsStateInterval add(boolean state, int duration, int onDuration, int offDuration) {
        final DpmsStateInterval ret = new DpmsStateInterval();
        ret.state = state;
        ret.duration = duration;
        ret.onDuration = onDuration;
        ret.offDuration = offDuration;

        ret.disposer = new Runnable() {
            @Override
            public void run() {
                remove(ret);
            }
        };
        Log.d(TAG, String.format(Locale.ENGLISH, "isActive - added state %s for %d ms", state ? "dpms" : "playing" ,duration));
        states.add(0, ret);
        reloadState();

        // After duration ms the disposer runs on the UI thread and removes this override, which
        // re-evaluates the state.
        ThreadEx.runOnUIThread(ret.disposer, duration);

        return ret;
    }

    /**
     * Pushes a timed override: true forces DPMS and false keeps the display playing while it is
     * the newest override.
     */
    public DpmsState add(boolean state, int duration) {

        final DpmsState ret = new DpmsState();
        ret.state = state;
        ret.duration = duration;

        ret.disposer = new Runnable() {
            @Override
            public void run() {
                remove(ret);
            }
        };

        Log.d(TAG, String.format(Locale.ENGLISH, "isActive - added state %s for %d ms", state ? "dpms" : "playing" ,duration));

        // The state is evaluated before the expiry is scheduled, so the new override takes effect
        // at once.
        states.add(0, ret);
        reloadState();

        ThreadEx.runOnUIThread(ret.disposer, duration);

        return ret;
    }

    /**
     * Runs at launch off the UI thread; if nothing calls for DPMS it disables DPMS directly,
     * without touching state, wake locks or listeners.
     */
    public static void onStartup(){
        ThreadEx.runOnBackgroundThread(() -> {

            if (!PLDpmsService.getInstance().isActive()) {
                PLSystemAPI.disableDPMS();
            }
        });
    }

    public static PLDpmsService getInstance() {
        if (instance == null){
            instance = new PLDpmsService();
        }
        return instance;
    }

    /**
     * The first tick runs synchronously on the caller's thread; later ticks are posted to the UI
     * thread by reloadTimer().
     */
    public void start() {
        onTick();
    }

    /**
     * An unchanged false is dropped and clears trueCount, while a change in either direction
     * always reaches onStateChanged(); a change does not reset trueCount.
     */
    protected  void onState(boolean state) {
        Log.d(TAG, "State : " + state + ", current state : " + this.state);
        if (BooleanEx.equals(this.state, state)){
            if (!state){
                trueCount = 0;
                return;
            } else {
                // an unchanged true state is re-applied at most 6 times
                if (trueCount > 5) return;
                trueCount++;
            }
        }
        this.state = state;
        onStateChanged(this.state);
    }

    /**
     * The platform switch comes first, then the wake lock and window flags, then both listener
     * sets are notified with this service.
     */
    private void onStateChanged(boolean state) {
        PLLog.w("Dpms state changed to " + (state ? "true" : "false"));
        if (state) {
            Log.w(TAG, "Entering dpms mode");
            PLSystemAPI.enableDPMS();
        } else {
            Log.w(TAG, "Exiting dpms mode");
            // The temporary full wake lock is taken before disableDPMS(), so the device is held
            // awake while the display comes back.
            PowerManagerEx.acquireNewTemporaryFullLock("dpms:statechangedwakeup");
            PLSystemAPI.disableDPMS();
        }

        if (!state) {
            // Any previous lock is released before a new one is acquired, so repeated exits do not
            // stack locks.
            if (screenWakeLock != null) {
                WakeLockUtils.release(screenWakeLock);
                screenWakeLock = null;
            }
            // Standard PowerManager flags: ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
            // is taken, and ON_AFTER_RELEASE keeps it on briefly after release.
            screenWakeLock = WakeLockUtils.acquire(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "pelnoro:dpmsservice");
            PowerManagerEx.acquireNewTemporaryFullLock("pelnoro:dpmsservicetemp");
            // Any exception while setting window flags is ignored, so the listeners below are
            // still notified.
            try{
                ActivityMain ui = ActivityMain.getInstance();
                if (ui != null){
                    Window window = ui.getWindow();
                    if (window != null){
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        );
                    }
                }
            }
            catch (Exception e){
            }

        } else {
            try{
                ActivityMain ui = ActivityMain.getInstance();
                if (ui != null) {
                    Window window = ui.getWindow();
                    if (window != null) {
                        // Only the screen-on flags are cleared; FLAG_SHOW_WHEN_LOCKED and
                        // FLAG_DISMISS_KEYGUARD stay set.
                        window.clearFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        );
                    }
                }
            }
            catch (Exception e){
            }

            // Errors on release are ignored and the field is cleared either way.
            if (screenWakeLock != null) {
                try {
                    screenWakeLock.release();
                } catch (Exception e) {
                }
                screenWakeLock = null;
            }
        }

        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
    }

    /**
     * One stable Runnable reference, so reloadTimer() and stop() can cancel the exact tick that
     * was posted.
     */
    protected Runnable onTick = this::onTick;

    /**
     * Only when a response exists, pending becomes the second upcoming range while DPMS is active,
     * or the next range otherwise, and the state is re-evaluated; the timer is rescheduled in
     * every case, so ticks keep running before data arrives.
     */
    protected  void onTick(){
        if (isReady()){
            try {
                pending = null;
                if (isActive()){
                    // getLast of up to two chained ranges; if only one has an end date, that one
                    // is used.
                    pending = CollectionsEx.getLast(peekNextStates(2, null));
                } else {
                    pending = peekNextState(null);
                }
            } catch (Exception ignore) {}
            reloadState();
        }
        reloadTimer();
    }

    /**
     * Removing the callback first keeps at most one tick queued, even when onTick() is reached
     * from both start() and the timer.
     */
    protected  void reloadTimer() {
        int delay = getDelay();
        ThreadEx.removeCallbacks(onTick);
        ThreadEx.runOnUIThread(onTick, delay);
    }

    /**
     * Aligns ticks to minute boundaries with a 10 s floor: at hh:mm:20 the wait is 40 s, and at
     * hh:mm:55 the 5 s remainder is raised to 10 s.
     */
    protected int getDelay() {
        return Math.max(10000, DateEx.getDurationUntilNextMinuteBoundary()); //at least 10 seconds between updates
    }

    public boolean isReady(){
        return PLResponse.peekInstance() != null;
    }

    /**
     * Base for elapsedRealtime(): the SystemClock reading at its first call, and 0 until then.
     */
    private static long _elapsedRealtime = 0;
    /**
     * Start of the current empty-response period on the relative clock; 0 when not in one.
     */
    private long timeForLastKnownEmptyState = 0;
    /**
     * Start of the current unassigned period on SystemClock; 0 when not in one.
     */
    private long timeForPendingActivationState = 0;

    /**
     * An exception inside a step skips only that step; an exception outside the steps yields
     * false.
     */
    public boolean isActive(){
        try {
            Log.d(TAG, "isActive.1");
            if (isPaused()) return false;

                try {
                    Log.d(TAG, String.format(Locale.ENGLISH, "isActive - found %d states", ListsEx.size(states)));
                    // Only the head override matters, because the loop returns on its first
                    // element whatever it reports.
                    if (!ListsEx.isEmpty(states)) {
                        // The check iterates a copy, so adds or removals during evaluation do not
                        // affect it.
                        ArrayList<DpmsState> clones = new ArrayList<>(states);
                        for (DpmsState s: clones) {
                            if (s.getState()){
                                Log.d(TAG, "isActive - found state TRUE");
                                return true;
                            } else {
                                Log.d(TAG, "isActive - found state FALSE");
                                return false;
                            }
                        }
                    }
                } catch (Exception error){
                    error.printStackTrace();
                }

            Log.d(TAG, "isActive.4");
                try{
                    PLResponse response = PLResponse.getInstance();
                    // Example: an empty successful response first seen at relative time 1,000 ms
                    // keeps giving false until the clock passes 301,000 ms; items reappearing or a
                    // failed response reset the timer.
                    if (response != null && response.status == PLServerStatusConstants.SUCCESS && ListsEx.isEmpty(response.getAllOnlyActiveItems())) { //empty
                        if (timeForLastKnownEmptyState <= 0){
                            timeForLastKnownEmptyState = PLDpmsService.elapsedRealtime();
                        }
                        if (PLDpmsService.elapsedRealtime() - timeForLastKnownEmptyState > TIMEOUT_PENDING_DATA){
                            return true;
                        }
                    } else {
                        timeForLastKnownEmptyState = 0;
                    }
                } catch (Exception error){
                    error.printStackTrace();
                }

            Log.d(TAG, "isActive.5");
                try{
                    PLResponse response = PLResponse.getInstance();
                    // The unit counts as assigned when its channel or region is nonzero or its
                    // product type is not SCREEN; with no response at all the timer runs.
                    if (response != null
                        && (response.getChannelID() != 0
                            || response.getRegionID() != 0
                            || response.getProductType() != PLProductTypeConstants.SCREEN)){
                        timeForPendingActivationState = 0;
                    } else {
                        // This timer uses SystemClock directly, unlike the empty-response check
                        // above.
                        if (timeForPendingActivationState <= 0){
                            timeForPendingActivationState = SystemClock.elapsedRealtime();
                        }
                        if (SystemClock.elapsedRealtime() - timeForPendingActivationState > TIMEOUT_PENDING_ACTIVATION){
                            return true;
                        }
                    }
                } catch (Exception error){
                    error.printStackTrace();
                }

            Log.d(TAG, "isActive.6");
                // Until initial data has loaded this falls through to false, which keeps the
                // display on.
                if (PLSyncJob.hasLoadedInitialData()){

                    PLSchedules dpms = ApplicationEx.getInstance().getData() != null ? ApplicationEx.getInstance().getData().dpms : null;
                    // DPMS applies only outside the schedule: a missing or empty schedule gives
                    // false, and a schedule that contains the current time gives false.
                    boolean state = dpms != null && !dpms.isEmpty() && !dpms.contains(new Date());

                    Log.d(TAG, "isActive.6 state = " + state);

                    return state;
                } else {
                    Log.d(TAG, "isActive.7");
                }
        } catch (Exception e){

        }

        return false;
    }

    /**
     * Stops ticking only; queued override expiries and the current DPMS state are left as they
     * are.
     */
    public void stop() {
        ThreadEx.removeCallbacks(onTick);
    }

    /**
     * Each lookup starts at the previous range's end. The loop stops early at a range without an
     * end date, which is left out, or when no range is found; an exception gives null.
     */
    public List<DateRange> peekNextStates(int count, DateRange pending) {
        try {
            List<DateRange> ret = new ArrayList<>();
            for (int i = 0; i < count; i++){
                pending = peekNextState(pending);
                if (pending != null){
                    if(pending.endDate != null)
                        ret.add(pending);
                    else
                    break;
                }
                else
                    break;
            }
            return ret;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Starts at pending's end, or at the current time when pending is null. The range runs from
     * the schedule's next true point to the next false point after it; null is returned when there
     * is no schedule, no next true point or an error.
     */
    public DateRange peekNextState(DateRange pending) {
        try {
            Date date = pending != null ? pending.endDate :  new Date();
            PLSchedules dpms = ApplicationEx.getInstance().getData() != null ? ApplicationEx.getInstance().getData().dpms : null;
            if (dpms != null){
                DateComponents start = dpms.getNextTrue(date);
                if (start != null) {
                    DateComponents end = dpms.getNextFalse(start);
                    return new DateRange(start, end);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * JSON snapshot of the pending range and the upcoming playlist; empty fields are left out
     * rather than written as null.
     */
    public static class State {
        DateRange pending;
        List<DateRange> playlist = new ArrayList<>();

        public JSONObject toJSON() {
            JSONObject ret = new JSONObject();
            try {
                if (pending != null){
                    ret.put("pending", pending.toJSON());
                }
                if (!CollectionsEx.isEmpty(playlist)){
                    ret.put("playlist", ListsEx.toJSON(playlist, DateRange.transformToJSON));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * The playlist holds up to five ranges after pending's end, or after the current time when
     * pending is null, so pending itself is not repeated in it.
     */
    public State getRunningState(){
        State ret = new State();

        ret.pending = pending;
        ret.playlist = peekNextStates(5, pending);

        return ret;
    }

    /**
     * Milliseconds since the first call to this method; the first call returns 0.
     */
    public static long elapsedRealtime() {
        if (_elapsedRealtime == 0){
            _elapsedRealtime = SystemClock.elapsedRealtime();
        }
        return SystemClock.elapsedRealtime() - _elapsedRealtime;
    }

    public boolean isRunning() {
        return true;
    }
}
