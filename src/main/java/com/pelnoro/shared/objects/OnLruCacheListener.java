/*
 * Callback that gets an evicted flag, a key, and its old and new values.
 */
package com.pelnoro.shared.objects;

public interface OnLruCacheListener<T> {
    void onEntryEvicted(boolean evicted, String key, T oldValue, T newValue);
}
