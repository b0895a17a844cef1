/*
 * Maps the two product types to int codes 1 and 2 and resolves a code back through a SparseArray.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum PLProductTypeConstants {
	SCREEN(1),
	ROOMS(2);
	
	private final int code;
	
	private static final SparseArray<PLProductTypeConstants> lookup = new SparseArray<PLProductTypeConstants>();
	static {
		for (PLProductTypeConstants s : EnumSet.allOf(PLProductTypeConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLProductTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Any other code, 0 included, yields null.
	 */
	public static PLProductTypeConstants get(int code) { 
		return lookup.get(code); 
	}	
}
