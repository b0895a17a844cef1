/*
 * Keeps one lazily created shared instance; onStartup creates it and calls start, which runs
 * keepAliveLoop.
 */
package com.pelnoro.media_unit.objects;

import android.os.PowerManager;

import com.pelnoro.media_unit.utils.WakeLockUtils;

public class IdleService {
	private static final int INTERVAL = 60*1000;

	private static IdleService instance;
	private PowerManager.WakeLock wakeLock;


	private void keepAliveOnce() {
		try {
			// Asks WakeLockUtils for a partial wake lock with ON_AFTER_RELEASE. If that throws,
			// the error is printed and wakeLock keeps its previous value.
			wakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "pelnoro:idle", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void keepAliveLoop() {
	}

	public void start() {
		keepAliveLoop();
	}

	public static void onStartup() {
		getInstance().start();
	}

	public static IdleService getInstance() {
		if (instance == null) {
			instance = new IdleService();
		}

		return instance;
	}
}
