/*
 * Holds a display power state with a duration and disposer; each instance gets the next id from a
 * static counter, starting at 1.
 */
package com.pelnoro.media_unit.utils;

public class DpmsState {

    protected static int counter;

    public int id = ++counter;
    public boolean state;
    public int duration;
    public Runnable disposer;

    public boolean getState() {
        return state;
    }

    public int getId() {
        return id;
    }

}
