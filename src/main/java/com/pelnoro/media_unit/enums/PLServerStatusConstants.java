/*
 * Maps server status replies to int codes and resolves a received code back through a SparseArray;
 * constants are not declared in code order, so ordinal and code differ.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum PLServerStatusConstants {
	SUCCESS(0),
	ERR_AUTH_LOGIN(2),
	ERR_MISSING_PARAM(4),
	ERR_ALREADY_EXISTS(9),
	ERR_LOCKED(12),
	ERR_DOES_NOT_EXIST(11),
	ERR_MISSING_CREDENTIALS(15),
	NO_CHANGE(16),
	ERR_BAD_CONFIG(17);
	
	private final int code;
	
	private static final SparseArray<PLServerStatusConstants> lookup = new SparseArray<PLServerStatusConstants>();
	static {
		for (PLServerStatusConstants s : EnumSet.allOf(PLServerStatusConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLServerStatusConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Unlisted codes such as 1 or 3 return null.
	 */
	public static PLServerStatusConstants get(int code) { 
		return lookup.get(code); 
	}
}
