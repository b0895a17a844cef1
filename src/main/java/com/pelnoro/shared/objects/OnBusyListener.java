/*
 * Callbacks for an object becoming busy, becoming ready and being disposed.
 */
package com.pelnoro.shared.objects;

public interface OnBusyListener<T> {
    void onBusy(T object);
    void onReady(T object);
    void onDispose(T object);
}
