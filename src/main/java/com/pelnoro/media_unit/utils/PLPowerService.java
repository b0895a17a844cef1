/*
 * Keeps a stack of timed boolean overrides, newest first, and answers isActive() from the newest
 * one alone. Each add() pushes an override and schedules its removal on the UI thread after its
 * duration; remove(), by object or by id, cancels that scheduled removal. Unlike PLDpmsService,
 * changes here trigger no re-evaluation, platform call or listener, so callers must poll
 * isActive().
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PLPowerService {

    private static final String TAG = PLPowerService.class.getName();


    /**
     * Created lazily by getInstance() on first use.
     */
    private static PLPowerService instance;

    /**
     * The newest override is at index 0; entries leave through remove(), either called directly or
     * when their disposer fires.
     */
    private final List<DpmsState> states = new ArrayList<>();

    /**
     * Only the first entry with the given id is removed; unknown ids are ignored.
     */
    public void remove(int id) {
        for (DpmsState state: states) {
            if (state.id == id){
                remove(state);
                break;
            }
        }
    }

    public void remove(DpmsState state) {
        if (ListsEx.contains(states, state)){
            Log.d(TAG, "isActive - removed state");
            states.remove(state);
            // Cancelling the disposer stops the queued expiry from running after an early removal.
            if (state.disposer != null){
                ThreadEx.removeCallbacks(state.disposer);
            }
        }
    }

    /**
     * The cast to int makes durations above Integer.MAX_VALUE ms wrap around.
     */
    public DpmsState add(boolean state, long duration) {
        return add(state, (int)duration);
    }

    /**
     * Builds a DpmsStateInterval with on and off durations; its getState() is what isActive()
     * later reads.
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

        // duration is in milliseconds and is used as the delay before the disposer runs.
        ThreadEx.runOnUIThread(ret.disposer, duration);

        return ret;
    }

    /**
     * Only touches the list and schedules the expiry; nothing is re-evaluated.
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
        states.add(0, ret);

        ThreadEx.runOnUIThread(ret.disposer, duration);

        return ret;
    }


    public static PLPowerService getInstance() {
        if (instance == null){
            instance = new PLPowerService();
        }
        return instance;
    }

    /**
     * Returns false when there are no overrides or when reading the head throws.
     */
    public boolean isActive(){
        try {
            Log.d(TAG, "isActive.1");

                try {
                    Log.d(TAG, String.format(Locale.ENGLISH, "isActive - found %d states", ListsEx.size(states)));
                    if (!ListsEx.isEmpty(states)) {
                        // The loop body returns on the first element, so only the newest override
                        // counts.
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

        } catch (Exception e){

        }

        return false;
    }
}
