package com.pelnoro.shared.objects;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

public abstract class ApplicationEx  extends Application {
	protected static ApplicationEx instance;
	/**
	 * Zero means the start mark is not yet taken. The first call to getInitialElapsedRealtime
	 * stores the current boot-clock value.
	 */
	private static long _elapsedRealtime;
	
	public static boolean isPlaying() {
		// Playtime is at most zero on the very first call, which takes the start mark. After that
		// it is true once a millisecond has passed.
		return getPlaytime() > 0;
	}
	
	public static long getPlaytime() {
		return elapsedRealtime();
	}
	
	/**
	 * Time elapsed since the initial elapsed realtime was first taken, in milliseconds.
	 * 
	 * @return alive time in milliseconds.
	 */
	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime() - getInitialElapsedRealtime();	
	}
	
	/*
	 * Get the initial take time in milliseconds.
	 */
	public static long getInitialElapsedRealtime() {
		if(_elapsedRealtime == 0) {
			_elapsedRealtime = SystemClock.elapsedRealtime();
		}
		return _elapsedRealtime;
	}
	
	public static ApplicationEx getInstance() {
		return instance;
	}
	
	public ApplicationEx() {
		// Each construction overwrites the static instance.
		instance = this;
	}
	
	@Override
	public Context getApplicationContext() {
		return this;
	}  
}
