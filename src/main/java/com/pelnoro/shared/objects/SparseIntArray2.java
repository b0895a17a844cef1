/*
 * A SparseIntArray that also records which keys were stored. Plain get returns 0 for absent keys,
 * so a stored 0 could not be told from a missing one. The put, append, delete and clear overrides
 * keep the contains array in step.
 */
package com.pelnoro.shared.objects;

import android.util.SparseIntArray;

public class SparseIntArray2 extends SparseIntArray {
    private SparseIntArray contains = new SparseIntArray();

    public SparseIntArray2() {
        super();
    }

    public boolean contains(int key) {
        return (contains.get(key) == 1) ? true : false;
    }

    @Override
    public void put(int key, int value) {
        super.put(key, value);
        contains.put(key, 1);
    }

    @Override
    public void append(int key, int value) {
        super.append(key, value);
        contains.put(key, 1);
    }

    @Override
    public void delete(int key) {
        super.delete(key);
        contains.delete(key);
    }

    @Override
    public void clear() {
        super.clear();
        contains.clear();
    }
}
