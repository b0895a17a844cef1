/*
 * Samples cumulative disk read and write byte counts on a fixed schedule and notifies listeners
 * when activity is large enough. start schedules onTick on FileEx's write executor, running every
 * interval ms. Each tick, getStatistics parses a /sys/block stat file and passes the sector counts
 * through FileIncreasingValue under two keys. HddStatistics.create then computes deltas and
 * per-second speeds against the last stored sample. The sample is only stored and announced when a
 * threshold is exceeded, and lastKnownStatistics is static, so it is shared by all instances.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.interfaces.OnStatListener;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.FileIncreasingValue;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class HddStatisticsListener implements OnStatListener {
	private static final String TAG = "HddStatisticsListener";
	private static final int BLOCK_SIZE = 512; // bytes
	/**
	 * Cached once a readable file is found. If neither file can be read it stays null and is
	 * checked again on every call.
	 */
	private static File file;

	private static final int TIMEOUT_INTERVAL = 30000; // ms
	private static final int TIMEOUT_INITIAL = 0; // ms

	public Threshold threshold = Threshold.DEFAULT;

	private ThreadEx.ScheduledRunnable timer;

	/**
	 * start does nothing when no stat file is readable.
	 */
	private static boolean isSupported() {
		return getFile() != null;
	}

	private static File getFile() {
		if (file == null) {
			if (new File("/sys/block/mmcblk0/stat").canRead())
				file = new File("/sys/block/mmcblk0/stat");
			else if (new File("/sys/block/mmcblk1/stat").canRead())
				file = new File("/sys/block/mmcblk1/stat");
		}
		return file;
	}

	public static HddStatistics getStatistics() {
		// fields 2 and 6 are the sectors read and written
		String stats = StringUtils.trim(FileEx.readString(getFile()));
		// After trimming, splitting on runs of spaces gives zero-based indexes, so parts[2] is the
		// third field.
		String[] parts = stats.split(" +");

		HddStatistics result = new HddStatistics();
		// Multiplying by BLOCK_SIZE turns sectors into bytes, for example 2000 sectors become
		// 1,024,000 bytes.
		result.readBytes = FileIncreasingValue.getValue("hdd_rx_blocks", NumberUtils.getUnsignedInt(IntegerEx.valueOf(parts[2]).intValue())) * BLOCK_SIZE;
		result.writtenBytes = FileIncreasingValue.getValue("hdd_tx_blocks", NumberUtils.getUnsignedInt(IntegerEx.valueOf(parts[6]).intValue())) * BLOCK_SIZE;

		return result;
	}

	/**
	 * Clears the same two keys getStatistics reads through FileIncreasingValue.
	 */
	public static void reset(){
		FileIncreasingValue.clearValue("hdd_rx_blocks");
		FileIncreasingValue.clearValue("hdd_tx_blocks");
	}

	public HddStatistics statistics;
	public static HddStatistics lastKnownStatistics;
	/**
	 * The first sample is stored without notifying anyone. After that, this.statistics is only
	 * replaced when a threshold is crossed, so deltas keep growing against the last stored sample.
	 * Example with DEFAULT and a 30 s interval at 60 KB read per tick: after one tick 61,440 B and
	 * a 2048 B/s speed change both stay under the limits. After two ticks 122,880 B exceeds
	 * 102,400, so listeners fire.
	 */
	private void onTick() {
		try {
			HddStatistics statistics = HddStatistics.create(getStatistics(), this.statistics);
			if (statistics != null) {
				if (this.statistics == null) {
					this.statistics = statistics;
					HddStatisticsListener.lastKnownStatistics = statistics;
				} else {
					long timeDelta = statistics.timeDelta;
					long valueData = statistics.readDelta + statistics.writtenDelta;
					// Absolute values make a drop in speed count as much as a rise.
					long valueSpeed = Math.abs(statistics.readSpeedDelta) + Math.abs(statistics.writeSpeedDelta);

					if (valueData > threshold.size || valueSpeed > threshold.speed || timeDelta > threshold.time) {
						if(this.statistics != null) {
							this.statistics = statistics;
							HddStatisticsListener.lastKnownStatistics = statistics;

							OnChangedListeners.onChanged(this);

							OnChangedListenersOnUI.onChanged(this);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, such as an unreadable file or a line with too few fields, is printed
			// and that tick produces no update.
			ex.printStackTrace();
		}
	}

	public OnChangedListeners<HddStatisticsListener> OnChangedListeners = new OnChangedListeners<HddStatisticsListener>(false);
	public OnChangedListeners<HddStatisticsListener> OnChangedListenersOnUI = new OnChangedListeners<HddStatisticsListener>(true);

	@Override
	public void start() {
		// The null check makes repeated start calls harmless. interval is read only here, so
		// changing it later takes effect only after stop and start.
		if (isSupported() && this.timer == null)
			this.timer = ThreadEx.scheduleWithFixedDelay(this::onTick, FileEx.getWriteExecutor(), HddStatisticsListener.TIMEOUT_INITIAL, interval, TimeUnit.MILLISECONDS, HddStatisticsListener.class.getName());
	}

	@Override
	public void stop() {
		if(this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public int interval = TIMEOUT_INTERVAL;

	public static class Threshold {
		public long size;
		public long time;
		public long speed;

		/**
		 * The parameter order is size, speed, time, which differs from the field order.
		 */
		public Threshold(long size, long speed, long time) {
			this.size = size;
			this.time = time;
			this.speed = speed;
		}

		/**
		 * Limits of 102,400 bytes, 5120 bytes per second and 600,000 ms (10 minutes). This is a
		 * shared mutable static, so changing its fields affects every listener still using
		 * DEFAULT.
		 */
		public static Threshold DEFAULT = new Threshold(100*1024, 5*1024, 10*60*1000);
	}

	public static class HddStatistics {
		/**
		 * Set when the sample is constructed in getStatistics, so timeDelta is the time between
		 * two file reads.
		 */
		public NTPDate date = new NTPDate();
		public long readBytes;
		public long readDelta;
		public long readSpeed;
		public long readSpeedDelta;
		public long writtenBytes;
		public long writtenDelta;
		public long writeSpeed;
		public long writeSpeedDelta;
		public long timeDelta; // ms

		public static HddStatistics create(HddStatistics recent, HddStatistics last) {
			try {
				// With no earlier sample, the deltas equal the totals and the speeds and timeDelta
				// stay 0.
				if (last == null) {
					recent.readDelta = recent.readBytes;
					recent.writtenDelta = recent.writtenBytes;
				} else {
					long timeDelta = recent.date.getTime() - last.date.getTime();
					recent.timeDelta = timeDelta;

					long readDelta = recent.readBytes - last.readBytes;
					recent.readDelta = readDelta;

					long writtenDelta = recent.writtenBytes - last.writtenBytes;
					recent.writtenDelta = writtenDelta;

					// Speeds stay 0 when timeDelta is 0 or negative. Example: 1,048,576 bytes over
					// 2000 ms gives 524,288 bytes per second.
					if (timeDelta > 0) {
						long readSpeed = (long) (readDelta / (timeDelta / 1000.0)); //per second
						recent.readSpeed = readSpeed;

						long writtenSpeed = (long) (writtenDelta / (timeDelta / 1000.0)); //per second
						recent.writeSpeed = writtenSpeed;

						recent.readSpeedDelta = readSpeed - last.readSpeed;
						recent.writeSpeedDelta = writtenSpeed - last.writeSpeed;
					}
				}
				return recent;
			} catch (Exception ex) { ex.printStackTrace(); }
			// Reached when an exception occurs, for example a null recent, in which case onTick
			// skips the tick.
			return null;
		}
	}
}
