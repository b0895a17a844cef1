/*
 * Maps remote control keys to integer key codes and builds two lookups at class load: one by code
 * and one by a short name made from the constant name.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.StringEx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum PLRemoteConstants {
	KEY_LAYER(14),
	KEY_UP(15),
	KEY_LEFT(11),
	KEY_RIGHT(13),
	KEY_DOWN(9),
	KEY_HOME(154),
	KEY_FAST_BACK(8),
	KEY_FAST_FORWARD(10),
	KEY_PLAY(7),
	KEY_RELOAD(16),
	KEY_OK(12),
	KEY_USER(155),
	KEY_CLOSE(111);
	
	/**
	 * Boxed Integer, so the HashMap lookup uses it directly as a key.
	 */
	private final Integer code;
	
	private static final Map<Integer,PLRemoteConstants> lookup = new HashMap<Integer,PLRemoteConstants>();
	private static final Map<String,PLRemoteConstants> lookupByName = new HashMap<String,PLRemoteConstants>();
	static {
		for (PLRemoteConstants s : EnumSet.allOf(PLRemoteConstants.class)) {
			lookup.put(s.getCode(), s);
			// Name key: lower case, without "KEY_" prefix and underscores (e.g. "fastforward")
			lookupByName.put(StringUtils.replace(StringEx.toLowerCase(StringEx.trimPrefix(s.name(), "KEY_")), "_", ""), s);
		}
	}

	private PLRemoteConstants(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	public static PLRemoteConstants get(Integer code) { 
		return lookup.get(code); 
	}	
	
	/**
	 * Matches the derived key exactly: KEY_FAST_BACK is found by "fastback", while "fast_back" or
	 * "FastBack" give null.
	 */
	public static PLRemoteConstants get(String name) {
		return lookupByName.get(name);
	}
}
