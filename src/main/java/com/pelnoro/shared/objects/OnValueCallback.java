package com.pelnoro.shared.objects;

/**
 * Receives a single value, typically as an async result.
 */
public interface OnValueCallback<T> {
    void onValue(T value);
}
