/*
 * Overrides put to throw a RuntimeException, so adding entries through put fails.
 */
package com.pelnoro.media_unit.objects;

public class ExperimentalOptionsReadonly extends ExperimentalOptions {
	@Override
	public String put(String key, String value) {
		throw new RuntimeException("This collection is readonly");
	}
}
