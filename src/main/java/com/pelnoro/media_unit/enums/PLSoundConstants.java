/*
 * Maps sound kinds to their code strings, notification and startup, and resolves a string back
 * through a map filled once at class load.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLSoundConstants {
	NOTIFICATION("notification"),
	STARTUP("startup");
	
	private final String code;
	
	private static final Map<String,PLSoundConstants> lookup = new CaseInsenstiveHashMap<String,PLSoundConstants>();
	static {
		for (PLSoundConstants s : EnumSet.allOf(PLSoundConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLSoundConstants(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns null for any string with no entry in the map.
	 */
	public static PLSoundConstants get(String code) { 
		return lookup.get(code); 
	}	
}
