/*
 * Maps an integer code to its constant through a SparseArray that the static initializer fills
 * once; only PARTIAL_WAKE_LOCK, with code 1, is defined.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum WakeLockConstants {
	PARTIAL_WAKE_LOCK(1);

	private final int code;

	private static final SparseArray<WakeLockConstants> lookup = new SparseArray<WakeLockConstants>();

	static {
		for (WakeLockConstants type : EnumSet.allOf(WakeLockConstants.class))
			lookup.put(type.getCode(), type);
	}

	WakeLockConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * A code with no constant returns null, since SparseArray.get returns null for missing keys.
	 */
	public static WakeLockConstants get(int code) {
		return lookup.get(code);
	}
}
