package com.pelnoro.shared.objects;

/**
 * Single-method test that reports whether a value of type T passes.
 */
public interface Predicate<T> {
    boolean apply(T value);
}
