/*
 * Lists health error kinds with int codes 1 to 15 and resolves a received code back to its
 * constant through a SparseArray filled once at class load.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import java.util.EnumSet;

public enum HealthStatusErrorConstants {
	ERR_UNKNOWN(1),
	ERR_NO_SYSTEM_ID(2),
	ERR_INVALID_ACCESS_TOKEN(3),
	ERR_ALREADY_EXISTS(4),
	ERR_NO_AVAILABLE_DATA(5),
	ERR_NO_ACTIVE_DATA(6),
	ERR_NO_NETWORK(7),
	ERR_NO_SYNC_DATA(8),
	ERR_WAITING_FOR_SERVER(9),
	ERR_LAYER_LOCKED(10),
	ERR_NO_ACTIVATION_CODE(11),
	ERR_NOT_AUTHED(12),
	ERR_MISSING_ACCESS_TOKEN(13),
	ERR_CORRUPT_INSTALLATION(14),
	ERR_WAITING_FOR_SERVER_AVAIL(15);

	private final int code;
	
	/**
	 * Codes must stay unique; a duplicate code would let the later constant replace the earlier
	 * one in this map.
	 */
	private static final SparseArray<HealthStatusErrorConstants> lookup = new SparseArray<HealthStatusErrorConstants>();
	static {
		for (HealthStatusErrorConstants s : EnumSet.allOf(HealthStatusErrorConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private HealthStatusErrorConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns null for codes outside 1 to 15, including 0.
	 */
	public static HealthStatusErrorConstants get(int code) { 
		return lookup.get(code); 
	}	
}
