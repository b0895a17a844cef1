/*
 * Single-method callback that takes a status value of type T.
 */
package com.pelnoro.shared.objects;

public interface OnStatusChangedListener<T> {
    void onStatusChanged(T status);
}
