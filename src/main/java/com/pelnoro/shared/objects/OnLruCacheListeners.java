/*
 * Keeps a set of cache listeners that is itself a listener, passing each event on to every member.
 */
package com.pelnoro.shared.objects;

import java.util.ArrayList;
import java.util.HashSet;

public class OnLruCacheListeners<T> extends HashSet<OnLruCacheListener<T>> implements OnLruCacheListener<T> {
    @Override
    public void onEntryEvicted(boolean evicted, String key, T oldValue, T newValue) {
        if (ListsEx.isEmpty(this)) return;
        // Looping over a copy lets a listener add or remove listeners while the event is being
        // sent, without breaking the loop.
        for (OnLruCacheListener<T> listener : new ArrayList<>(this)) {
            listener.onEntryEvicted(evicted, key, oldValue, newValue);
        }
    }
}
