/*
 * Ties each app constant to its package-name string, resolves a package name back to its constant,
 * and groups some apps into user and system lists.
 */
package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public enum PLAppConstants {
    BOOTSTRAP("com.pelnoro.bootstrap"),
	MEDIA_UNIT("com.pelnoro.media_unit"),
	INSTALLER("com.pelnoro.installer"),
	LAUNCHER("com.pelnoro.playipplauncher"),
	UPDATER("com.pelnoro.updater"),
	WATCH_DOG("com.pelnoro.watchdog"),
	SYSTEM_PROVIDER("com.pelnoro.system_provider"),
    CONFIG("com.pelnoro.config"),
    RESOURCES("com.pelnoro.resources"),
    SONY_UPDATER("com.pelnoro.sonyupdater"),
    
    DATABEAT_APP("net.databeat.android.imsmediaplayer.player");
	
	private final String code;
	
	/**
	 * Filled once at class load; get reads only this map, so a code not put here returns null.
	 */
	private static final Map<String,PLAppConstants> lookup = new CaseInsenstiveHashMap<String,PLAppConstants>();
	static {
		for (PLAppConstants s : EnumSet.allOf(PLAppConstants.class))
			lookup.put(s.getCode(), s);
	}
	
	private PLAppConstants(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static PLAppConstants get(String code) { 
		return lookup.get(code); 
	}
	
	/**
	 * Builds a new list on each call, so callers may change it freely; it holds MEDIA_UNIT and
	 * LAUNCHER only.
	 */
	public static List<PLAppConstants> getUserApps() {
		List<PLAppConstants> result = new ArrayList<PLAppConstants>();
		
		result.add(MEDIA_UNIT);
		result.add(LAUNCHER);
		
		return result;
	}
	
	/**
	 * Also a fresh list on each call, holding INSTALLER, UPDATER and SYSTEM_PROVIDER; the other
	 * constants are in neither list.
	 */
	public static List<PLAppConstants> getSystemApps() {
		List<PLAppConstants> result = new ArrayList<PLAppConstants>();
		
		result.add(INSTALLER);
		result.add(UPDATER);
		result.add(SYSTEM_PROVIDER);
		
		return result;
	}
}
