package com.pelnoro.shared.objects;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe set backed by a ConcurrentHashMap. Iteration never throws
 * ConcurrentModificationException; null elements are not allowed.
 */
public class ConcurrentHashSet<T> extends AbstractSet<T> {
    private final Set<T> items = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public void clear() {
        items.clear();
    }
}
