/*
 * Base for listeners that only need onReady; onBusy and onDispose do nothing.
 */
package com.pelnoro.shared.objects;

public abstract class OnReadyListener<T> implements OnBusyListener<T> {
    @Override
    public abstract void onReady(T obj);

    @Override
    public void onBusy(T obj) {
    }

    @Override
    public void onDispose(T obj) {
    }
}
