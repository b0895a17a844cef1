/*
 * Pluggable equality test for two values of type T.
 */
package com.pelnoro.shared.objects;

public interface EqualComparator<T> {
    boolean equals(T v1,T v2);
}
