/*
 * Abstract Job subtype that adds no members, only a separate type.
 */
package com.pelnoro.shared.objects;

public abstract class TestJob<T> extends Job<T> {

}
