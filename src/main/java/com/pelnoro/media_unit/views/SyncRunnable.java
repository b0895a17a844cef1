/*
 * Wraps a Runnable so running it passes the task to SyncThreadEx.runNow.
 */
package com.pelnoro.media_unit.views;

public class SyncRunnable implements Runnable {
    public Runnable r;
    public SyncRunnable(Runnable r) {
        this.r = r;
    }
    @Override
    public void run() {
        SyncThreadEx.runNow(r);
    }
}
