/*
 * Sorted map whose keys collide when they differ only in case.
 */
package com.pelnoro.shared.objects;

import java.util.TreeMap;

public class CaseInsenstiveHashMap<K extends String, V> extends TreeMap<K, V> {

    public CaseInsenstiveHashMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public V get(Object key) {
        // Returns null for a null key before the comparator is reached.
        if (key == null)
            return null;
        return super.get(key);
    }
}
