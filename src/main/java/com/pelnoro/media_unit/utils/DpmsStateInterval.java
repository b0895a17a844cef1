/*
 * Alternates the state on a cycle measured from creation: the first onDuration ms of each cycle
 * report state, the rest its opposite; with on 1000 and off 500, at 1200 ms the result is !state.
 */
package com.pelnoro.media_unit.utils;

import android.os.SystemClock;

public class DpmsStateInterval extends DpmsState {

    public int onDuration;
    public int offDuration;

    public long started = SystemClock.elapsedRealtime();

    @Override
    public boolean getState() {

        long duration = SystemClock.elapsedRealtime() - started;
        long step = onDuration + offDuration;

        if (duration % step < onDuration) {
            return state;
        }

        return !state;
    }
}
