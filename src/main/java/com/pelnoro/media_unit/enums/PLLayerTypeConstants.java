/*
 * Maps layer kinds to int codes 0, 3, 4 and 5 and resolves codes back through a SparseArray.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum PLLayerTypeConstants {
	DEFAULT(0),
	BACKGROUND(3),
	PUSCO_PLAYLIST(4),
	PUSCO_WIDGET_COLLECTION(5);
	
	private final int code;
	
	private static final SparseArray<PLLayerTypeConstants> lookup = new SparseArray<PLLayerTypeConstants>();
	static {
		for (PLLayerTypeConstants s : EnumSet.allOf(PLLayerTypeConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLLayerTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Codes 1 and 2, like any other unknown code, give null.
	 */
	public static PLLayerTypeConstants get(int code) { 
		return lookup.get(code); 
	}		
}
