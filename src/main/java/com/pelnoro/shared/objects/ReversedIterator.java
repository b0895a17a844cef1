package com.pelnoro.shared.objects;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterates a list from its last element to its first, without copying it.
 */
public class ReversedIterator<T> implements Iterable<T> {
    private final List<T> list;

    public ReversedIterator(List<T> list) {
        this.list = list;
    }

    @Override
    public Iterator<T> iterator() {
        final ListIterator<T> i = list.listIterator(list.size());
        return new Iterator<T>() {
            public boolean hasNext() {
                return i.hasPrevious();
            }

            public T next() {
                return i.previous();
            }

            public void remove() {
                i.remove();
            }
        };
    }
}
