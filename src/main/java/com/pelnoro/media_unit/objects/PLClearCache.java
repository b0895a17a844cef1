/*
 * Wipes the unit's caches and static content in three chained stages, passed between worker and UI
 * threads. go1 shows the clear-cache dialog and purges storage caches. Then, on the UI thread, it
 * clears the sound and web caches, deletes extracted assets and resources and optionally clears
 * app data. go2 loads blank pages into the shared WebView and runs the clear.js asset on each,
 * with one-second gaps. go3 then reports completion. Callers set both public flags before starting
 * the job.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;
import android.webkit.WebView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.healthstatus.HealthStatusView;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.shared.objects.ActivityManagerEx;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.PLFileMetaData;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.WebViewEx;

import java.io.File;
import java.util.Locale;

public class PLClearCache extends Job<PLClearCache> {
	private static final String TAG = PLClearCache.class.getCanonicalName();
	/**
	 * Both flags are read only inside go1, so they must be set before go is called.
	 */
	public boolean clearStaticData = false;
	public boolean clearApplicationUserData = false;
	@Override
	protected void go1() {
		ThreadEx.runOnUIThread(() -> {
			ActivityMain.getInstance().showDialog("clear-cache");
		});
		// On an emulator app data is never cleared, and the 2000 ms delay before go2 is skipped
		// too.
		if (SysUtils.isEmulator()) {
			this.clearApplicationUserData = false;
		}
		Log.d(TAG,"go.0");
		HealthStatusView.enableOnNextBoot();
		Log.d(TAG, "go.1");
		PLStoragePurger.clearCache();
		Log.d(TAG, "go.2");

		ThreadEx.runOnUIThread(() -> {
			Log.d(TAG, "go.3");
			HealthStatusView.enableOnNextBoot();
			Log.d(TAG, "go.4");
			if (PLSound.isSupported()) {
				PLSound.clearSoundCache();
			}
			Log.d(TAG, "go.6");
			PLStoragePurger.clearWebCache();
			Log.d(TAG, "go.7");

			// Deletion errors are swallowed so the metadata reset and the rest of the chain still
			// run.
			try {
				FileEx.deleteFile(PLAssets.getFile());
				FileEx.deleteFile(PLResources.getFile());
				FileEx.deleteFiles(PLResources.getFiles());
			} catch (Exception e) {
			}
			// Drops the isStaticExtracted metadata once the files it describes have been deleted.
			PLFileMetaData.clearAll("isStaticExtracted");
			if (this.clearApplicationUserData) {
				ActivityManagerEx.clearAppData();
			}
			Log.d(TAG, "go.9");
			// After clearing app data, go2 is queued only after 2000 ms on a background thread;
			// otherwise it is queued at once.
			if (this.clearApplicationUserData) {
				ThreadEx.runOnBackgroundThread(() -> {
					this
							.getExecutor()
							.execute(this::go2);
				}, 2000);
			} else {
				Log.d(TAG, "go.11");
				this
						.getExecutor()
						.execute(this::go2);
			}

		});
	}

	private void go2() {
		Log.d(TAG, "go.2.1");
		ThreadEx.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "go.2.2");
				// Wrapping clear.js in an immediately invoked function keeps its declarations out
				// of the page's global scope.
				final String code = String.format(
						Locale.ENGLISH,
						"(function() {\n\n%s\n})();",
						AssetsEx.getString("clear.js")
				);
				final WebView webView = WebViewEx.getInstance();
				// The first pass runs the script against an in-memory blank page.
				webView.loadData(
						"<html><head></head><body></body></html>",
						MimeTypeConstants.HTML.value,
						"utf-8"
				);

				// Each nested step is posted with a 1000 ms delay so the page load before it can
				// progress; from here to go3 takes about four seconds.
				ThreadEx.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "go.2.3");
						webView.evaluateJavascript(code, null);
						ThreadEx.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "go.2.4");
								// The second pass writes a blank page to a file and loads it, so
								// the script runs again under a file URL rather than the in-memory
								// page.
								final File file = PLStorage.getFile(PLStorageFolderConstants.FILES, "empty.html");
								FileEx.writeString(file, "<html><head></head><body></body></html>");
								webView.loadUrl(FileEx.getUrl(file));
								ThreadEx.runOnUIThread(new Runnable() {
									@Override
									public void run() {
										Log.d(TAG, "go.2.5");
										webView.evaluateJavascript(code, null);
										ThreadEx.runOnUIThread(new Runnable() {
											@Override
											public void run() {
												Log.d(TAG, "go.2.6");
												getExecutor()
														.execute(PLClearCache.this::go3)
												;
											}
										}, 1000);
									}
								}, 1000);
							}
						}, 1000);
					}
				}, 1000);
			}
		});
	}

	private void go3() {
		this.onReadyPending();
	}
}
