/*
 * Names how content is scaled into a target area and computes the resulting size with
 * calculateSize, plus small helpers to pick the first set mode and compare modes.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;
import com.pelnoro.shared.objects.SizeEx;

import java.util.EnumSet;
import java.util.Map;

public enum PLScaleModeConstants {
	FILL("fill"),
	CONTAIN("contain"),
	COVER("cover");
	
	private final String code;
	
	private static final Map<String,PLScaleModeConstants> lookup = new CaseInsenstiveHashMap<String,PLScaleModeConstants>();
	static {
		for (PLScaleModeConstants s : EnumSet.allOf(PLScaleModeConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLScaleModeConstants(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static PLScaleModeConstants get(String code) { 
		return lookup.get(code); 
	}	
	
	/**
	 * Null sizes give null; an empty source gives the target; a null mode acts as FILL. FILL and
	 * COVER return the target unchanged; CONTAIN scales the source by the smaller ratio, e.g.
	 * 1920x1080 into 800x600 uses min(0.417, 0.556) = 0.417.
	 */
	public static SizeEx calculateSize(SizeEx sourceSize, SizeEx targetSize, PLScaleModeConstants mode) {
		if (sourceSize == null || targetSize == null)
			return null;
		
		if (SizeEx.isEmpty(sourceSize))
			return targetSize;

		PLScaleModeConstants localMode = mode == null ? FILL : mode;
		
		switch (localMode) {
		case FILL:
		case COVER:
			return targetSize;
		case CONTAIN:			
			float newScale = Math.min(targetSize.w / (float)sourceSize.w, targetSize.h / (float)sourceSize.h);
			
			return sourceSize.scaledBy(newScale);
		}
		
		return null;
	}
	
	/**
	 * Returns the first non-null mode, or null if all are null or none are given.
	 */
	public static PLScaleModeConstants coalesce(PLScaleModeConstants... values) {
		for (PLScaleModeConstants value : values) {
			if (value != null)
				return value;
		}
		
		return null;	
	}
	
	/**
	 * Identity comparison, so two nulls count as equal.
	 */
	public static boolean equals(PLScaleModeConstants mode1, PLScaleModeConstants mode2) {
		return mode1 == mode2;
	}
}
