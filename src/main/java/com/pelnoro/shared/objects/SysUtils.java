/*
 * Gathers device and process facts for the media unit, and restarts the app or the whole system.
 * Disk figures come from StatFs on the FILES folder and pass through convertByteTo. The disk-heap
 * figure also keeps a high-water mark of free space, saved in the DATA folder's "diskHeap" file.
 * CPU load is read from /proc/stat and /proc/<pid>/stat as running tick counts, so callers pass
 * the previous sample back in to get a delta. Root status and main-process status are worked out
 * once and cached in static fields, and the disk results reuse static holders between calls.
 */
package com.pelnoro.shared.objects;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;

import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.ActivityEx;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SysUtils {
	private static final String TAG = "SysUtils";

	/**
	 * Both are null until first asked, then hold the cached answer for the life of the process,
	 * including a false answer.
	 */
	private static Boolean _isRoot, isMainProcess;

	/**
	 * Reports whether an su binary seems present: it checks /system/xbin/su first, then whether
	 * "which su" exits with status 0. Any exception in either check counts as not found.
	 */
	public static boolean isRoot() {
		if (_isRoot == null) {
			// Check if binary su exists
			_isRoot = false;
			try {
				if (new File("/system/xbin/su").exists()) {
					_isRoot = true;
				}
			} catch (Exception e) {
			}
			if (!_isRoot) {
				// Check if binary su exists
				try {
					Process process = Runtime.getRuntime().exec(new String[] {
							"which", "su" });

					// Waits so that exitValue() can be read, because exitValue() throws while the
					// process still runs and the catch would treat that as not rooted.
					process.waitFor();
					if (process.exitValue() == 0) {
						_isRoot = true;
					}

					process.destroy();
				} catch (Exception e) {
				}
			}
		}
		return _isRoot;
	}

	public static enum FileSizeUnit {
		BYTE, KILOBYTE, MEGABYTE
	}

	/**
	 * Shared holder that getDiskInfo updates; callers get copies, so later calls don't change what
	 * they already hold.
	 */
	private static DiskInfo diskInfo = new DiskInfo();

	/**
	 * If path is missing or StatFs throws, the fields keep their previous values. The result is
	 * then the last good reading, or zeros if no reading has ever succeeded.
	 */
	public static DiskInfo getDiskInfo(FileSizeUnit fileSizeUnit, File path) {
		try {
			if (path.exists()) {
				StatFs stat = new StatFs(path.getAbsolutePath());
				diskInfo.availableBytes = convertByteTo(fileSizeUnit,
						stat.getAvailableBytes());
				diskInfo.totalBytes = convertByteTo(fileSizeUnit,
						stat.getTotalBytes());
			}
		} catch (Exception e) {
		}

		return DiskInfo.clone(diskInfo);
	}

	public static DiskInfo getDiskInfo(FileSizeUnit fileSizeUnit) {
		return getDiskInfo(fileSizeUnit,
				PLStorage.getFolder(PLStorageFolderConstants.FILES));
	}

	public static DiskInfo getDiskInfo() {
		return getDiskInfo(FileSizeUnit.BYTE);
	}

	/**
	 * Plain pair of sizes in whatever FileSizeUnit the producing call used, so the values are not
	 * always bytes despite the field names.
	 */
	public static class DiskInfo {
		public long totalBytes;
		public long availableBytes;

		public DiskInfo() {

		}

		public DiskInfo(DiskInfo diskInfo) {
			this.totalBytes = diskInfo.totalBytes;
			this.availableBytes = diskInfo.availableBytes;
		}

		/**
		 * Returns null for a null argument instead of throwing.
		 */
		public static DiskInfo clone(DiskInfo diskInfo) {
			if (diskInfo == null)
				return null;
			return new DiskInfo(diskInfo);
		}
	}

	/**
	 * High-water mark of available space; -1 means it has not yet been loaded from the diskHeap
	 * file.
	 */
	private static long diskHeapBytes = -1L;
	private static DiskInfo diskHeapInfo = new DiskInfo();

	/**
	 * Takes usable capacity from the most free space ever seen rather than the volume's total,
	 * then subtracts PLStorage's reserved space from both figures and clamps them at zero.
	 * Example: stored mark 1000, available 800, total 4000 and reserved 100 give totalBytes 900
	 * and availableBytes 700. Returns the shared diskHeapInfo object itself, so a later call
	 * overwrites what an earlier caller holds.
	 */
	public static DiskInfo getDiskHeapInfo(FileSizeUnit fileSizeUnit, File path) {
		try {
			if (path.exists()) {
				StatFs stat = new StatFs(path.getAbsolutePath());
				diskHeapInfo.availableBytes = convertByteTo(fileSizeUnit,
						stat.getAvailableBytes());
				if (diskHeapBytes == -1) {
					diskHeapBytes = FileEx
							.readLong(PLStorage
									.getFile(
											PLStorageFolderConstants.DATA,
											"diskHeap"));
				}
				// A new maximum, or a negative stored value, replaces the mark; the file write
				// runs asynchronously.
				if (diskHeapInfo.availableBytes > diskHeapBytes
						|| diskHeapBytes < 0) {
					diskHeapBytes = diskHeapInfo.availableBytes;
					FileEx.writeStringAsync(
							PLStorage.getFile(
									PLStorageFolderConstants.DATA, "diskHeap"),
							String.valueOf(diskHeapBytes));
				}
				// Caps the mark at the volume's total so the derived capacity cannot exceed the
				// disk.
				if (diskHeapBytes > convertByteTo(fileSizeUnit, stat.getTotalBytes())) {
					diskHeapBytes = convertByteTo(fileSizeUnit, stat.getTotalBytes());
					FileEx.writeStringAsync(
							PLStorage.getFile(
									PLStorageFolderConstants.DATA, "diskHeap"),
							String.valueOf(diskHeapBytes));
				}
				diskHeapInfo.totalBytes = diskHeapBytes;
				diskHeapInfo.totalBytes -= PLStorage
						.getReservedFreeSpace();

				diskHeapInfo.availableBytes -= PLStorage
						.getReservedFreeSpace();
				// Reserved space can be larger than either figure, so negative results are clamped
				// to zero.
				if (diskHeapInfo.totalBytes < 0)
					diskHeapInfo.totalBytes = 0L;
				if (diskHeapInfo.availableBytes < 0)
					diskHeapInfo.availableBytes = 0L;
			}
		} catch (Exception e) {
		}

		return diskHeapInfo;
	}

	public static DiskInfo getDiskHeapInfo(FileSizeUnit fileSizeUnit) {
		return getDiskHeapInfo(fileSizeUnit,
				PLStorage.getFolder(PLStorageFolderConstants.FILES));
	}

	public static DiskInfo getDiskHeapInfo() {
		return getDiskHeapInfo(FileSizeUnit.BYTE);
	}

	/**
	 * Unlike getDiskInfo, this lets StatFs exceptions propagate and keeps no shared state.
	 */
	public static long getFreeDiskSpace(FileSizeUnit fileSizeUnit) {
		StatFs stat = new StatFs(PLStorage
				.getFolder(PLStorageFolderConstants.FILES).getAbsolutePath());
		return convertByteTo(fileSizeUnit, stat.getAvailableBytes());
	}

	private static Context getContext() {
		return ContextEx.getInstance();
	}

	/**
	 * Describes the Java heap, not system RAM: availMem is max heap minus allocated heap. Example:
	 * maxMemory 256 MB, totalMemory 64 MB and freeMemory 16 MB give 48 MB allocated and availMem
	 * 208 MB.
	 */
	public static ActivityManager.MemoryInfo getMemoryHeapInfo() {
		Runtime runtime = Runtime.getRuntime();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = runtime.maxMemory();
		mi.availMem = runtime.freeMemory();
		final long heapAllocatedBytes = runtime.totalMemory()
				- runtime.freeMemory();
		final long heapPeakBytes = runtime.maxMemory();
		mi.availMem = heapPeakBytes - heapAllocatedBytes;
		mi.totalMem = heapPeakBytes;
		return mi;
	}

	public static ActivityManager.MemoryInfo getMemoryInfo() {
		return ActivityManagerEx.getMemoryInfo();
	}

	/**
	 * Copyable snapshot of the two size fields of an ActivityManager.MemoryInfo, compared by value
	 * through the static equals.
	 */
	public static class MemInfo {
		public long availMem, totalMem;

		/**
		 * Two nulls are equal; a single null is unequal to anything else.
		 */
		public static boolean equals(MemInfo o1, MemInfo o2) {
			// Check for identity.
			if (o1 == o2)
				return true;
			if (o1 == null || o2 == null)
				return false;
			return (o1.availMem == o2.availMem && o1.totalMem == o2.totalMem);
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("availMem", availMem);
				json.put("totalMem", totalMem);
				// usage is the free share as a whole percent, truncated, so 300 of 1200 gives 25.
				// With totalMem 0 the float division gives NaN (cast to 0) or Infinity (cast to
				// Integer.MAX_VALUE) rather than throwing.
				float per = ((float) availMem / (float) totalMem) * 100;
				json.put("usage", (int) per);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}

		public MemInfo() {

		}

		public MemInfo(MemInfo memInfo) {
			this.availMem = memInfo.availMem;
			this.totalMem = memInfo.totalMem;
		}

		public MemInfo(ActivityManager.MemoryInfo memInfo) {
			this.availMem = memInfo.availMem;
			this.totalMem = memInfo.totalMem;
		}

		public static MemInfo clone(MemInfo memInfo) {
			if (memInfo == null)
				return null;
			return new MemInfo(memInfo);
		}

		public static MemInfo clone(ActivityManager.MemoryInfo memInfo) {
			if (memInfo == null)
				return null;
			return new MemInfo(memInfo);
		}
	}

	/**
	 * Cases fall through, so MEGABYTE divides by 1024 twice and KILOBYTE once. Example: 5,242,880
	 * bytes gives 5120 as KILOBYTE and 5 as MEGABYTE; integer division truncates.
	 */
	private static long convertByteTo(FileSizeUnit fileSizeUnit, long sizeInByte) {
		switch (fileSizeUnit) {
		case MEGABYTE:
			sizeInByte /= 1024;
		case KILOBYTE:
			sizeInByte /= 1024;
		case BYTE:
			return sizeInByte;
		default:
			Log.w(TAG, "Unknown FileSizeUnit");
			return sizeInByte;
		}
	}

	/**
	 * Needs root. Tries am restart through su, and tries reboot only if starting or waiting on
	 * that command throws. A non-zero exit status still returns true; false means no root, or both
	 * attempts threw.
	 */
	public static boolean restartSystem() {
		if (isRoot()) {
			try {
				Process process = Runtime.getRuntime().exec(
						new String[] { "su", "-c", "am", "restart" });
				process.waitFor();
			} catch (Exception e) {
				try {
					Process process = Runtime.getRuntime().exec(
							new String[] { "su", "-c", "reboot" });
					process.waitFor();
				} catch (Exception e2) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only debug builds can return true. Matches the goldfish and ranchu hardware names without
	 * regard to case.
	 */
	public static boolean isEmulator() {
		if (BuildConfigEx.isDebug()) {
			if (StringUtils.containsIgnoreCase(Build.HARDWARE, "goldfish")) {
				return true;
			} else if (StringUtils.containsIgnoreCase(Build.HARDWARE, "ranchu")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the app's own ACTION_MAIN/CATEGORY_DEFAULT activity and targets it explicitly. The
	 * first matching activity from this package wins; if none matches, it throws
	 * IllegalStateException.
	 */
	private static Intent getRestartIntent(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// NEW_TASK lets the intent start outside an activity; combined with CLEAR_TASK it replaces
		// any existing task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		final String pkgName = context.getPackageName();

		@SuppressWarnings("deprecation")
		List<ResolveInfo> infos = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		for (ResolveInfo info : infos) {
			final ActivityInfo activityInfo = info.activityInfo;
			if (activityInfo.packageName.equals(pkgName)) {
				intent.setComponent(new ComponentName(pkgName,
						activityInfo.name));
				return intent;
			}
		}

		// Default activity not found, fail
		throw new IllegalStateException(
				"Unable to determine default activity for "
						+ pkgName
						+ ". Does an activity specify the DEFAULT category in its intent filter?");
	}

	/**
	 * True for Sony units or any of the listed unit types reported by the system provider;
	 * restartApplication recreates the activity for these instead of ending the process. Each
	 * comparison queries the unit type again.
	 */
	public static boolean needsGracefulRestart() {
		return UnitTypeConstants.isSony() || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.PHILIPS_3650Q || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.VOXICON_GEN2 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.VESTEL || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_RK3399_28 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_RK3568_30 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_RK3288_25 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_RK3288_22 || UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_DS10_29;
	}

	/**
	 * Reads the current activity's intent before finishing it, so the same launch intent starts
	 * the replacement. Does nothing when no ActivityEx instance exists, and exceptions are only
	 * printed.
	 */
	public static void restartApplicationGracefully() {
		try {
			ActivityEx activityEx = ActivityEx.getInstance();
			if (activityEx != null) {
				final Intent intent = activityEx.getIntent();
				activityEx.finish(); // finishing activity
				activityEx.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks one of three paths: a graceful activity restart; a bare process exit when
	 * PackageManagerEx finds the LAUNCHER package; or an alarm that relaunches the default
	 * activity 100 ms after the process exits.
	 */
	public static void restartApplication() {
		if (needsGracefulRestart()) {
			restartApplicationGracefully();
			return;
		}

		if (PackageManagerEx.contains(PLAppConstants.LAUNCHER.getCode())) {
			Log.d(TAG, "Restarting application");
			// No relaunch is scheduled on this path; the process just ends.
			System.exit(0);
			return;
		}

		Context context = getContext();
		Intent startIntent = getRestartIntent(context.getApplicationContext());
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startIntent.putExtra("HEALTHSTATUS", false);

		// From API level S a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT makes
		// an existing pending intent with request code 123456 take this intent's extras.
		int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			intentFlags |= PendingIntent.FLAG_MUTABLE;

		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
				123456, startIntent, intentFlags);
		AlarmManager mgr = (AlarmManager) getContext().getSystemService(
				Context.ALARM_SERVICE);
		// Exits only after the alarm is set; if AlarmManager is unavailable, the process keeps
		// running and nothing restarts.
		if (mgr != null) {
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
					pendingIntent);
			System.exit(0);
		}
	}

	/**
	 * Summed CPU ticks of one process, taken from its /proc stat line.
	 */
	public static class ProcessStatsInfo {
		long work;

		public ProcessStatsInfo(long work) {
			this.work = work;
		}

	}

	/**
	 * Running tick counts for one CPU line of /proc/stat: work is user+nice+system, and total adds
	 * idle, iowait, irq, softirq and steal.
	 */
	public static class CpuStatsInfo {
		long work, total;

		CpuStatsInfo(long work, long total) {
			this.work = work;
			this.total = total;
		}

	}

	/**
	 * Per-process sample. Pass it to the next getProcessCpuUsage call so its work and cpuInfo
	 * serve as the baseline.
	 */
	public static class ProcessCpuUsageInfo {
		long work;
		public float usage;
		CpuStatsInfo cpuInfo;

		ProcessCpuUsageInfo(CpuStatsInfo cpuInfo, long work, float usage) {
			this.work = work;
			this.usage = usage;
			this.cpuInfo = cpuInfo;
		}
	}

	/**
	 * One CPU sample holding the absolute counters for the next delta, the deltas themselves, and
	 * usage as their ratio (0 when totaldiff is 0).
	 */
	public static class CpuUsageInfo {
		long work, total;

		public CpuUsageInfo(long work, long total, long workdiff,
				long totaldiff) {
			this(work, total, workdiff, totaldiff, FloatEx.trimToZero(totaldiff != 0 ? (float) workdiff
					/ totaldiff : 0));
		}

		public CpuUsageInfo(long work, long total, long workdiff,
				long totaldiff, float usage) {
			this.work = work;
			this.total = total;
			this.usage = usage;
			this.workdiff = workdiff;
			this.totaldiff = totaldiff;
		}

		public float usage;

		long workdiff, totaldiff;

	}

	/**
	 * Splits the stat line into at most 18 fields; indexes 13 to 16 are utime, stime, cutime and
	 * cstime, summed as the process's work. Any read or parse failure gives null.
	 */
	private static ProcessStatsInfo getProcessStats(int pid) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/"
					+ pid + "/stat"));
			String statString = reader.readLine();
			String stats[] = statString.split("[ ]+", 18);
			reader.close();
			long work = Long.parseLong(stats[13]) + Long.parseLong(stats[14])
					+ Long.parseLong(stats[15]) + Long.parseLong(stats[16]);
			return new ProcessStatsInfo(work);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Usage is the process's tick delta over the delta of CPU entry 0's total, clamped to 0..1.
	 * Example: work 1000 to 1100 while total goes from 50000 to 51000 gives 0.1. With a null
	 * previous sample, the counts since boot are used whole. Entry 0 comes from the cpu0 line,
	 * because getCpuStats skips the combined "cpu " line. Any failure, including a null process
	 * sample, returns null.
	 */
	private static ProcessCpuUsageInfo getProcessCpuUsage(int pid,
			ProcessCpuUsageInfo info) {
		try {
			CpuStatsInfo cpuInfo = getCpuStats(0);// aggregate info
			ProcessStatsInfo ps = getProcessStats(pid);

			long deltaWork = ps.work - (info != null ? info.work : 0);
			long deltaTotal = cpuInfo.total
					- (info != null && info.cpuInfo != null ? info.cpuInfo.total
							: 0);
			float currentPidUsage = deltaTotal != 0 ? Math.min(1, Math.max(0, (float) deltaWork
					/ (float) deltaTotal)) : 0;

			return new ProcessCpuUsageInfo(cpuInfo, ps.work, currentPidUsage);
		} catch (Exception e) {
		}
		return null;
	}

	public static ProcessCpuUsageInfo getProcessCpuUsage(
			ProcessCpuUsageInfo info) {
		return getProcessCpuUsage(android.os.Process.myPid(), info);
	}

	private static SparseArray<ProcessCpuUsageInfo> lastPidValues = new SparseArray<>();

	/**
	 * Null when the key is absent or when reading /proc/stat failed.
	 */
	public static CpuStatsInfo getCpuStats(int cpuIndex) {
		try {
			return getCpuStats().get(cpuIndex);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Builds a map keyed by the number after "cpu" on each per-core line; the combined "cpu "
	 * line, with the space, is skipped. Returns null if /proc/stat can't be read, and the reader
	 * is closed in every case.
	 */
	public static SparseArray<CpuStatsInfo> getCpuStats() {
		BufferedReader reader = null;
		try {
			SparseArray<CpuStatsInfo> cpuStats = new SparseArray<>();
			reader = new BufferedReader(new FileReader("/proc/stat"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("cpu") && !line.startsWith("cpu ")) {
					int cpuActualIndex = IntegerEx
							.valueOf(line.split(" ", 2)[0].substring(3));
					// Fields by position: 1 user, 2 nice, 3 system, then 4 idle, 5 iowait, 6 irq,
					// 7 softirq, 8 steal.
					String toks[] = line.split(" +");
					long work = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
							+ Long.parseLong(toks[3]);
					long total = work + Long.parseLong(toks[4])
							+ Long.parseLong(toks[5]) + Long.parseLong(toks[6])
							+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
					cpuStats.put(cpuActualIndex, new CpuStatsInfo(work, total));
				}
			}
			return cpuStats;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileEx.close(reader);
		}
		return null;
	}

	/**
	 * Call with the previous return value to measure load since then; passing null measures since
	 * boot. Example: work 200 to 260 while total goes from 1000 to 1300 gives usage 0.2. Errors
	 * are caught as well, so any failure returns null.
	 */
	public static CpuUsageInfo getCpuUsage(CpuUsageInfo lastValue) {
		try {
			CpuStatsInfo stats = getCpuStats(0);
			if (stats != null) {
				long deltaWork = stats.work
						- (lastValue != null ? lastValue.work : 0);
				long deltaTotal = stats.total
						- (lastValue != null ? lastValue.total : 0);
				return new CpuUsageInfo(stats.work, stats.total, deltaWork,
						deltaTotal);
			}
		} catch (Error | Exception e) {
		}
		return null;
	}

	private static SparseArray<CpuUsageInfo> lastValues = new SparseArray<>();

	/**
	 * Looks up both arrays by key i for i from 0 to size-1, so it matches cores keyed 0..n-1. A
	 * core without a previous sample is measured since boot.
	 */
	private static SparseArray<CpuUsageInfo> getCpuUsages(
			SparseArray<CpuUsageInfo> lastValues) {
		try {
			SparseArray<CpuUsageInfo> cpuUsages = new SparseArray<>();
			SparseArray<CpuStatsInfo> stats = getCpuStats();
			for (int i = 0; i < stats.size(); ++i) {
				CpuUsageInfo lastValue = lastValues.get(i);
				CpuStatsInfo stat = stats.get(i);
				long deltaWork = stat.work
						- (lastValue != null ? lastValue.work : 0);
				long deltaTotal = stat.total
						- (lastValue != null ? lastValue.total : 0);
				cpuUsages.put(i, new CpuUsageInfo(stat.work, stat.total,
						deltaWork, deltaTotal));
			}
			return cpuUsages;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Writes every ID from TimeZone.getAvailableIDs as a quoted, tab-indented item inside text of
	 * the form $timeZoneList = array( ... ); with the items joined by a comma and a newline, e.g.
	 * a line reading 'UTC',.
	 */
	public static void saveTimeZones(File file) {
		FileEx.writeString(file, String.format("$timeZoneList = array(\n%s\n);",
				StringUtils.join(
						ListsEx.transform(CollectionsEx
								.newStringArray(TimeZone.getAvailableIDs()),
								new Function<String, String>() {
			@Override
			public String apply(String from) {
				return String.format("\t'%s'", from);
			}
		}), ",\n")));
	}

	/**
	 * True only when the running-process list has an entry with this pid whose process name equals
	 * the package name; a null or empty list gives false. The answer is cached, so it is worked
	 * out once per process.
	 */
	public static boolean isMainProcess() {
		if (isMainProcess == null) {
			isMainProcess = false;
			Context context = ContextEx.getInstance().getApplicationContext();
			ActivityManager am = (ActivityManager) context
					.getApplicationContext().getSystemService(
							Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processInfos = am
					.getRunningAppProcesses();
			if (processInfos != null && processInfos.size() != 0) {
				for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
					boolean isPidMatch = processInfo.pid == android.os.Process.myPid();
					boolean isNameMatch = context.getPackageName().equals(
							processInfo.processName);
					if (isPidMatch && isNameMatch) {
						isMainProcess = true;
						break;
					}
				}
			}
		}
		return isMainProcess;
	}

}
