/*
 * Single-method mapping from an input of type S to a result of type T.
 */
package com.pelnoro.shared.objects;

public interface Function<S, T> {
    T apply(S in);
}
