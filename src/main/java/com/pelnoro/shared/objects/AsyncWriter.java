/*
 * Buffers text lines in memory and appends them to a file in batches, running every queue change
 * and file write on the shared FileEx write executor. Writers are cached per file through get, add
 * schedules one delayed flush per interval, and flush puts the header in front of the first batch
 * written to an empty file. Once a batch would push the file past maxFileSize, nothing is queued
 * or written for the rest of the writer's life.
 */
package com.pelnoro.shared.objects;

import android.os.SystemClock;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AsyncWriter {
	
	public interface OnAsyncWriterListener {
		public void onAdded(String str);
	}
	
	public OnAsyncWriterListeners OnAsyncWriterListeners = new OnAsyncWriterListeners();

	/**
	 * Cache keyed by File, so repeated get calls for the same path share one queue and one size
	 * limit.
	 */
	private static final Map<File, AsyncWriter> writers = new HashMap<File, AsyncWriter>();
	private static final int INTERVAL = (int) DateUtils.MILLIS_PER_MINUTE * 1;
	public int interval = INTERVAL;
	
	public String header;
	private final File file;
	private final List<String> queue = new CopyOnWriteArrayList<String>();
	/**
	 * True while a delayed flush is scheduled, so a burst of adds produces only one scheduled
	 * flush per interval.
	 */
	private boolean pending;
	private final long maxFileSize;
	private boolean maxFileSizeReached;
	
	public AsyncWriter(File file, String header, long maxFileSize) {
		this.file = file;
		this.header = header;
		this.maxFileSize = maxFileSize;
	}
	
	public long length() {
		return file.length();
	}
	
	public String getContents() {
		String stringQueu = StringUtils.join(queue, "\n");		
		return FileEx.readString(file) + (!StringUtils.isEmpty(stringQueu) ? "\n" + stringQueu : "");
	}
	
	public static AsyncWriter getLog(PLStorageFolderConstants folder, Date lazyDate, long maxFileSize) {
		return get(PLStorage.getFile(folder, SimpleDateFormatEx.format("yyyy-MM-dd", lazyDate) + ".log"), getLogHeader(folder, lazyDate), maxFileSize);
	}
	
	public static AsyncWriter get(File file, String header, long maxFileSize) {
		AsyncWriter w = writers.get(file);
		if(w == null) {
			w = new AsyncWriter(file, header, maxFileSize);
			// Writers created through get flush every five minutes instead of the one-minute
			// default; a cached writer keeps its first header and maxFileSize.
			w.interval = (int) DateUtils.MILLIS_PER_MINUTE * 5;
			writers.put(file, w);
		}
		
		return w;
	}

	public static Executor getExecutor() {
		return FileEx.getWriteExecutor();
	}
	
	public void add(String value) {
		if(maxFileSizeReached) return;
		
		getExecutor().execute(() -> {
			if(maxFileSizeReached) return;
			
			queue.add(value);
			// Only queue during the first seconds after boot
			if(SystemClock.elapsedRealtime() < DateUtils.MILLIS_PER_SECOND * 20) return;
			
			// After the boot window, the first add schedules a flush after interval milliseconds;
			// later adds only join the queue until that flush runs and clears pending.
			if(!pending) {
				pending = true;
				ThreadEx.runOnExecutor(getExecutor(), () -> {
					flush();
					pending = false;
				}, interval);
			}
		});
	}
	
	public static String getLogHeader(PLStorageFolderConstants folder, Date lazyDate) {
		String prefix = StringUtils.stripEnd(PLStorage.getPrefix(folder), "_");
		return String.format("# PelnoRo Log File (%s, %s)", (folder == PLStorageFolderConstants.PLAY_LOGS ? prefix + "_v2" : prefix), SimpleDateFormatEx.format("yyyy-MM-dd", lazyDate));
	}
	
	public void reset() {
		getExecutor().execute(() -> {
			queue.clear();
			FileEx.deleteFile(file);
		});
	}
	
	public void flush() {
		if(maxFileSizeReached) return;
		
		getExecutor().execute(() -> {
			if(maxFileSizeReached) return;
			
			String stringQueu = StringUtils.join(queue, "\n");
			queue.clear();
			if(!StringUtils.isEmpty(stringQueu)) {
				String stringContent = (file.length() == 0 && !StringUtils.isEmpty(header) ? header + "\n\n" : "") + stringQueu + "\n";
				// A maxFileSize of 0 means no limit. Example: limit 1000, file 950, batch 60
				// characters gives 1010, so the flag is set and this batch, already removed from
				// the queue, is dropped.
				if(maxFileSize != 0 && file.length() + stringContent.length() > maxFileSize) {
					maxFileSizeReached = true;
					return;
				}
				if(PLStorage.isSizeAvailable(stringContent.length())) FileEx.appendString(file, stringContent);
			}
		});
	}
	
	public static void flushAll() {
		for(AsyncWriter w : new ArrayList<AsyncWriter>(writers.values())) {
			w.flush();
		}
	}
}
