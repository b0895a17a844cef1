/*
 * Samples CPU load every ten seconds once started, and notifies two listener groups when the
 * reading moves by at least threshold. On API 24 and later each tick asks PLSystemAPI for the
 * load; on older systems it asks SysUtils, passing in the previous sample. onCpuUsage keeps the
 * last sample in totalCpuUsage and hands large enough changes to onValue. onValue updates usage
 * and the static lastKnownValue, then fires the plain listeners and then the UI listeners. start
 * does nothing on unsupported units.
 */
package com.pelnoro.media_unit.objects;

import android.os.Build;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

public class CpuListener implements OnStatListener {
	public double                                			usage = 0;
	public double                                			threshold = 0.1;
	/**
	 * Static, so it holds the latest value reported by whichever instance reported last.
	 */
	public static double										lastKnownValue;

	private SysUtils.CpuUsageInfo 							totalCpuUsage = null;

	SysUtils.ProcessCpuUsageInfo 							processUsageInfo;

	public OnChangedListeners<CpuListener> 					OnChangedListenersOnUI = new OnChangedListeners<>(true);
	public OnChangedListeners<CpuListener> 					OnChangedListeners = new OnChangedListeners<>(false);
	private static final int								TIMEOUT_INTERVAL = 10000;
	private static final int								TIMEOUT_INITIAL  = 0;
	private ThreadEx.ScheduledRunnable						timer;

	private void onValue(float rawValue) {
		if (rawValue == 0) return;

		// Changes smaller than threshold are dropped: with usage 0.5 and threshold 0.1, a raw 0.55
		// is ignored while 0.7 is stored and reported.
		if (Math.abs(usage - rawValue)  < threshold) return;

		usage = rawValue;

		lastKnownValue = rawValue;

		OnChangedListeners.onChanged(this);
		OnChangedListenersOnUI.onChanged(this);
	}

	private void onTick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			PLSystemAPI.getCpuLoad(new ValueCallback<Float>() {
				@Override
				public void onReceiveValue(Float value) {
					SysUtils.CpuUsageInfo cpuUsageInfo = new SysUtils.CpuUsageInfo(0, 0, 0, 0, value);
					onCpuUsage(cpuUsageInfo);
				}
			});
		} else {
			final SysUtils.CpuUsageInfo cpuUsageInfo = SysUtils.getCpuUsage(totalCpuUsage);

			onCpuUsage(cpuUsageInfo);
		}
	}

	private void onCpuUsage(SysUtils.CpuUsageInfo cpuUsageInfo) {
		if (cpuUsageInfo == null) return;

		// The first sample only becomes the baseline and is never reported.
		if (totalCpuUsage == null) {
			totalCpuUsage = cpuUsageInfo;

			return;
		}

		if (cpuUsageInfo.usage != 0 && !(Math.abs(usage - cpuUsageInfo.usage ) < threshold)) {
			onValue(cpuUsageInfo.usage);
		}

		totalCpuUsage = cpuUsageInfo;
	}

	private static boolean isUnitTypeSupported() {
		switch (UnitTypeConstants.getUnitType()) {
			case PPHD:
				return true;

			case PHILIPS_5055P:
				return true;

			default:
				return false;
		}
	}

	public static boolean isSupported() {
		// Only two unit types qualify, and from API 26 on the system API must also be available.
		if (!isUnitTypeSupported()) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return PLSystemAPI.isAvailable();
		}

		return true;
	}

	@Override
	public void start() {
		if (!isSupported()) return;

		if (timer == null) {
			// Kept while non-null so repeated start calls don't schedule a second timer; the first
			// tick runs at once, then every TIMEOUT_INTERVAL milliseconds.
			timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), TIMEOUT_INITIAL, TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS, CpuListener.class.getName());
		}
	}

	@Override
	public void stop() {
		if (timer != null) {
			timer.cancel();
			// Clearing the field lets a later start schedule a fresh timer.
			timer = null;
		}
	}

	/**
	 * Scales the ratio process1/process2 to a percentage across cpuCount cores and truncates it: 4
	 * cores with 50 and 1000 give 0.05 * 4 * 100 = 20.
	 */
	public static int getUsage(double cpuCount, long process1, long process2) {
		double result = process1;
		result = result / process2;
		result = result * cpuCount * 100;

		return (int)result;
	}
}
