/*
 * Mirrors the device logcat into the system logs. A background ReadThread runs "logcat -v time",
 * joins indented continuation lines onto the line before them, and passes each record to onLine.
 * onLine drops verbose and debug levels, picks a kind from the level tag, and splits off the
 * timestamp. onEntry then filters the entry, numbers it, buffers it, writes it to the system log
 * and, for errors, to the error log. start() creates the singleton and starts the reader at most
 * once while ENABLED is set. The static helpers delete stored log files, and getLatestErrorsAsTXT
 * joins the buffered entries.
 */
package com.pelnoro.media_unit.utils.logs;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PLSystemLog extends PLLog {
	/**
	 * Cap on the in-memory buffer; after each add, entries are polled from the head until the size
	 * is back to 100.
	 */
	private static final int MAX_ENTRIES = 100;

	/**
	 * Checked only in startReader, so clearing it after the reader has started does not stop the
	 * thread.
	 */
	public static boolean ENABLED = true;

	private static PLSystemLog instance;

	public static PLSystemLog getInstance() {
		if (instance == null)
			instance = new PLSystemLog();
		return instance;
	}

	public static synchronized void start() {
		PLSystemLog me = getInstance();
		me.startReader();
	}

	/**
	 * Rejects entries with an empty message or the localStorage-fallback notice; if the check
	 * throws, the entry is kept.
	 */
	private static Predicate<Entry> filter = new Predicate<Entry>() {
		@Override
		public boolean apply(Entry entry) {
			try {
				if (StringUtils.isEmpty(entry.message))
					return false;
				if (StringUtils.contains(entry.message, "Network error, using localStorage data"))
					return false;
			} catch (Exception ex) {
			}
			return true;
		}
	};

	private Set<String> privateErrors = null;
	/**
	 * The set of two connection-status strings is built on first use; an entry is excluded only
	 * when its message equals one of them exactly.
	 */
	private Predicate<Entry> isPublicError = entry -> {
		if (privateErrors == null) {
			privateErrors = new HashSet<>();
			privateErrors.add(ResourcesEx.getString(R.string.LogErrorRealTimeServerNotConnected));
			privateErrors.add(ResourcesEx.getString(R.string.LogRealTimeServerConnected));
		}
		return !privateErrors.contains(entry.getMessage());
	};

	private PLSystemLog() {
	}

	private ReadThread thread;

	private void startReader() {
		if (!ENABLED)
			return;
		// A non-null thread means a reader already exists, so repeated start() calls do not spawn
		// a second logcat process.
		if (thread == null) {
			thread = new ReadThread();
			thread.start();
		}
	}

	private void stopReader() {
		if (thread != null) {
			thread.terminate();
			thread = null;
		}
	}

	private class ReadThread extends Thread {
		private Process process;
		/**
		 * 0 means no line has been read yet, so the first line cannot end catch-up.
		 */
		private long catchUpTimer = 0;
		private boolean catchUp = true;
		private final Object lockObject = new Object();

		public void run() {
			try {
				process = Runtime.getRuntime().exec("logcat -v time");
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

					String line;
					StringBuilder stringBuilder = new StringBuilder();
					Log.w(this.getClass().getName(), "Started log cat reader");
					while ((line = bufferedReader.readLine()) != null) {
						// lines arriving in quick succession are backlog, not live output
						if (catchUp) {
							long now = SystemClock.elapsedRealtime();
							if (catchUpTimer != 0 && now - catchUpTimer > 100) {
								catchUp = false;
							}
							catchUpTimer = SystemClock.elapsedRealtime();
						}
						// indented lines continue the previous entry
						if (line.startsWith(" ") || line.startsWith("\t")) {
							stringBuilder.append("\n");
							stringBuilder.append(line);
						} else {
							// A record is held until the next unindented line or the end of the
							// stream arrives, so each record is passed on one line late.
							if (stringBuilder.length() > 0) {
								onLine(stringBuilder.toString(), catchUp);
								stringBuilder.setLength(0);
							}
							stringBuilder.append(line);
						}
					}
					// Flushes the final record when logcat's output ends, for example after
					// terminate().
					if (stringBuilder.length() > 0) {
						onLine(stringBuilder.toString(), catchUp);
					}
					Log.w(this.getClass().getName(), "Ended log cat reader");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private void terminate() {
			// Destroying the process ends its output, so the read loop in run() finishes.
			process.destroy();
		}
	}

	private boolean isWebConsole(String line) {
		try {
			return StringUtils.contains(line, "[INFO:CONSOLE(1)]");
		} catch (Exception ex) {
		}
		return false;
	}

	private void onLine(String line, boolean catchUp) {
		EntryKind kind = EntryKind.VERBOSE;
		if (isWebConsole(line)) {
			// Lines with the web console marker are dropped unless the experimental "webconsole"
			// option is on.
			if (!PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("webconsole")) {
				return;
			}
		}
		String[] t = line != null ? StringUtils.split(line, " ") : null;
		if (t != null) {
			// With "-v time", tokens are date, time, then level/tag, so t[2] holds the level; for
			// example "E/Player(" gives ERROR, while "I/" at this position leaves VERBOSE.
			if (t.length >= 3) {
				if (t[2].startsWith("V/"))
					return;
				if (t[2].startsWith("D/"))
					return;
				if (t[2].startsWith("E/"))
					kind = EntryKind.ERROR;
				else if (t[2].startsWith("W/"))
					kind = EntryKind.WARN;
			}
			if (t.length >= 4) {
				if (t[3].startsWith("V/"))
					return;
				if (t[3].startsWith("D/"))
					return;
				if (t[3].startsWith("I/"))
					kind = EntryKind.INFO;
				else if (t[3].startsWith("E/"))
					kind = EntryKind.ERROR;
				else if (t[3].startsWith("W/"))
					kind = EntryKind.WARN;
			}
			Entry entry = new Entry(kind, line);
			try {
				// start is the index of the second space, so the substring before it is the "MM-dd
				// HH:mm:ss.SSS" stamp; the current year is prefixed to complete the pattern.
				int start = line.indexOf(" ", line.indexOf(" ") + 1);
				entry.date = new NTPDate(SimpleDateFormatEx.parse("yyyy-MM-dd HH:mm:ss.SSS", SimpleDateFormatEx.format("yyyy-", new Date()) + line.substring(0, start)));
				if (entry.date == null) {
					entry.date = new NTPDate(SimpleDateFormatEx.parse("yyyy-MM-dd HH:mm:ss.SSS", SimpleDateFormatEx.format("yyyy-MM-dd ", new Date()) + line.substring(0, start)));
				}
				// If parsing throws, the entry keeps the date and message that the Entry
				// constructor set from the whole line.
				entry.message = line.substring(start + 1);
			} catch (Exception ex) {
			}
			onEntry(entry, catchUp);
		}
	}

	private void onEntry(Entry entry, boolean catchUp) {
		if (!filter.apply(entry))
			return;

		if (LogIgnore.contains(entry.message))
			return;
		// The counter advances only for entries that pass both filters, so the indexes stay
		// consecutive among the stored entries.
		++counter;
		entry.index = counter;
		entries.add(entry);
		writeLog(getWriter(PLStorageFolderConstants.SYSTEM_LOGS), entry);
		if (entry.kind == EntryKind.ERROR) {
			writeLog(getWriter(PLStorageFolderConstants.SYSTEM_ERROR_LOGS), entry);
		}
		// Entries read during catch-up are stored and written but not sent to the log listeners,
		// so backlog is not reported as live.
		if (!catchUp)
			OnLogListeners.onEntryAdded(entry);
		while (entries.size() > MAX_ENTRIES)
			entries.poll();
		OnChangedListenersUI.onChanged(this);
	}

	public static void clearHistory() {
		PLStorage.deleteFiles(PLStorageFolderConstants.anySystemLog());
	}

	/**
	 * Deletes a file when it has no extension, when its name gives no parsable date, or when its
	 * age in whole days is at least days; with days 7, an age of 7.5 days truncates to 7 and the
	 * file is deleted, and 6.9 days gives 6 and it is kept. A file whose check throws is kept.
	 */
	public static void purgeHistory(final int days) {
		PLStorage.deleteFiles(ListsEx.filter(PLStorage.getFiles(PLStorageFolderConstants.anySystemLog()), new Predicate<File>() {
			@Override
			public boolean apply(File file) {
				try {
					if (StringUtils.isEmpty(StringEx.getExtension(file)))
						return true;
					Date fileDate = SimpleDateFormatEx.parse("yyyy-MM-dd", PLLog.getLogDate(file));
					if (fileDate == null)
						return true;
					return (new Date().getTime() - fileDate.getTime()) / (24 * 60 * 60 * 1000) >= days;
				} catch (Exception ex) {
				}
				return false;
			}
		}));
	}

	/**
	 * Entries of every kind are included, not only errors; only the connection-status messages are
	 * left out, and each entry contributes its raw text.
	 */
	public String getLatestErrorsAsTXT() {
		return StringUtils.join(ListsEx.transform(ListsEx.filter(entries, isPublicError), new Function<PLLog.Entry, String>() {
			@Override
			public String apply(PLLog.Entry entry) {
				return entry.raw;
			}
		}), "\n");
	}
}
