/*
 * Maps renderer kinds to int codes 0 to 2, with lookups by code through a SparseArray and by name
 * through EnumUtils.find.
 */
package com.pelnoro.media_unit.enums;

import android.util.SparseArray;

import com.pelnoro.media_unit.objects.EnumUtils;

import java.util.EnumSet;

public enum GifRendererConstants {
	IMAGE(0),
	TEXTURE(1),
	MOVIE(2);
	
	private final int code;
	
	private static final SparseArray<GifRendererConstants> lookup = new SparseArray<GifRendererConstants>();
	static {
		for (GifRendererConstants s : EnumSet.allOf(GifRendererConstants.class))
			lookup.put(s.getCode(), s);
	}

	private GifRendererConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns null for a code with no entry, e.g. 3.
	 */
	public static GifRendererConstants get(int code) { 
		return lookup.get(code); 
	}
	
	public static GifRendererConstants get(String name) {
		return EnumUtils.find(GifRendererConstants.class, name);
	}
}
