/*
 * Empty marker annotation with no elements, kept at Java's default class-file retention.
 */
package com.pelnoro.media_unit.annotations;

public @interface HiddenApi {
}
