/*
 * Maps each CPU governor constant to its lower-case code string and back, using a map filled once
 * in the static block; getMin and getMax name fixed ends of the range, whatever the declaration
 * order.
 */
package com.pelnoro.media_unit.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CpuGovernorConstants {
	BALANCED("balanced"),
	CONSERVATIVE("conservative"),
	ONDEMAND("ondemand"),
	INTERACTIVE("interactive"),
	POWERSAVE("powersave"),
	PERFORMANCE("performance");
	
	private final String code;
	
	/**
	 * Keys are the exact code strings, so lookup here is case-sensitive.
	 */
	private static final Map<String,CpuGovernorConstants> lookup = new HashMap<String,CpuGovernorConstants>();
	static {
		for (CpuGovernorConstants s : EnumSet.allOf(CpuGovernorConstants.class))
			lookup.put(s.getCode(), s);
	}

	public static CpuGovernorConstants getMin() {
		return POWERSAVE;
	}
	
	public static CpuGovernorConstants getMax() {
		return PERFORMANCE;
	}
	
	private CpuGovernorConstants(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns null for any code not registered, e.g. "Performance" with a capital letter.
	 */
	public static CpuGovernorConstants get(String code) { 
		return lookup.get(code); 
	}	
}
