/*
 * Reboots the device through PLSystemAPI when available memory runs low, checked on every change a
 * MemoryListener reports once ten minutes have passed since boot. The lazily created shared
 * instance is started by onStartup, and stop detaches and drops the listener.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;

import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.MemoryListener;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.SysUtils;

public class LowMemoryWatchDogService {

	/**
	 * 200 MiB, which is 209,715,200 bytes.
	 */
	private static final long LOW_MEMORY_THRESHOLD_ABSOLUTE   = 200 * 1024 * 1024;
	private static final long LOW_MEMORY_THRESHOLD_PERCENTAGE = 20;

	private static final String TAG = LowMemoryWatchDogService.class.getName();

	private MemoryListener 				memoryListener 	= null;

	private static LowMemoryWatchDogService instance;

	public static void onStartup() {
		getInstance().start();
	}
	
	public static LowMemoryWatchDogService getInstance() {
		if (instance == null) {
			instance = new LowMemoryWatchDogService();
		}
		
		return instance;
	}

	public void start() {
		memoryListener = new MemoryListener();

		memoryListener.onChangedListeners.add(new OnChangedListener<MemoryListener>() {

			@Override
			public void onChanged(MemoryListener sourceInstance) {

				// no checks during the first ten minutes after boot
				if (SystemClock.elapsedRealtime() <= 600000L) {
					return;
				}
				
				try {
					SysUtils.MemInfo heapInfo = sourceInstance.heapInfo;
					
					// The absolute test comes first, so the percentage is computed only when at
					// least 200 MiB is free.
					if (heapInfo.availMem < LOW_MEMORY_THRESHOLD_ABSOLUTE) {
						PLSystemAPI.reboot("Low absolute memory");
					} else { 
						// The multiplication comes before the division to keep integer precision.
						// Example: availMem 300 MiB and totalMem 2000 MiB give 30000 / 2000 = 15,
						// which is below 20, so the device reboots. A totalMem of 0 throws an
						// ArithmeticException, which the empty catch swallows.
						long percentageAvail = (heapInfo.availMem * 100) / heapInfo.totalMem;
						
						if (percentageAvail < LOW_MEMORY_THRESHOLD_PERCENTAGE) {
							PLSystemAPI.reboot("Low percentage memory");
						}
					}
				} catch (Exception e) { }
			}
		});
	}

	public void stop() {
		if (memoryListener != null) {
			memoryListener.stop();
			memoryListener = null;
		}
	}

}
