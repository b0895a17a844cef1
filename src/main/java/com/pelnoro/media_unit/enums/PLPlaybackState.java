package com.pelnoro.media_unit.enums;

import com.pelnoro.shared.objects.CaseInsenstiveHashMap;

import java.util.EnumSet;
import java.util.Map;

public enum PLPlaybackState {
	INITIALIZING("INITIALIZING"), // Before initialisation
	LOADING("LOADING"),           // Loading playlist is in progress
	RUNNING("RUNNING"),           // Running
	STEP("STEP"),                 // Stepping without auto-timer
	STOPPED("STOPPED"),           // Playback is stopped
	RESTARTING("RESTARTING"),	  // Playback is restarting
	
	
	RUNNING_ONCE("RUNNING_ONCE"); // Same as RUNNING, but running once is requested	

	private final String code;
	
	private static final Map<String,PLPlaybackState> lookup = new CaseInsenstiveHashMap<String,PLPlaybackState>();
	static {
		for (PLPlaybackState s : EnumSet.allOf(PLPlaybackState.class))
			lookup.put(s.getCode(), s);
	}
		
	private PLPlaybackState(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static PLPlaybackState get(String code) { 
		return lookup.get(code); 
	}
	
	/**
	 * True for every state except RUNNING, including RUNNING_ONCE and null, so RUNNING_ONCE counts
	 * as both paused and running.
	 */
	public static boolean isPaused(PLPlaybackState state) {
		return state != RUNNING;
	}
	
	/**
	 * Both running variants count here; null gives false.
	 */
	public static boolean isRunning(PLPlaybackState state) {
		return state == RUNNING || state == RUNNING_ONCE;
	}
}
