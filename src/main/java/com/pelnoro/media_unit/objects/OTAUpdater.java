/*
 * Drives a firmware update through shared static state: status, totalBytes and availableBytes are
 * static, and every change is pushed to both listener sets. The file constructor skips the
 * download; the URL constructor downloads to tempota.zip under FILES and then uses that file.
 * Download completion arrives on the request's UI listener set, which hands the next step to the
 * job executor. Each end path calls completeUpdate, which signals readiness through the inherited
 * onReadyPending. purge removes leftover OTA zips.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PLUpdateStatusFile;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnDataProgressListener;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the OTA in order: prepare, then download unless a local file was given, then broadcast the
 * OTA intent. It completes when the download fails, when the checksum was already applied, or
 * else 20 min after the broadcast.
 */
public class OTAUpdater extends Job<OTAUpdater>
{
	private static final String TAG = OTAUpdater.class.getSimpleName();

	public static OnChangedListeners<OTAUpdater> OnChangedListeners = new OnChangedListeners<>();
	public static OnChangedListeners<OTAUpdater> OnChangedListenersOnUI = new OnChangedListeners<>(true);
	/**
	 * Static, so progress is shared across instances; the download listener updates both counters
	 * on each progress event.
	 */
	public static long totalBytes = 0;
	public static long availableBytes = 0;

	public static OTAUpdateStatus status = OTAUpdateStatus.IDLE;

	/**
	 * The value written to a checksum's reference file; finding the same value there marks that
	 * checksum as already applied.
	 */
	private int VERSION = 35;
	private int TIMEOUT_20MIN = (20 * 60 * 1000); // (20 min)
	/**
	 * When true, the already-applied check is skipped and the OTA is sent again.
	 */
	private boolean forced;

	private File file;
	private String url;
	private String checksum;
	//---

	public OTAUpdater(File file, String checksum, boolean forced)
	{
		this.file = file;
		this.forced = forced;
		this.checksum = checksum;
	}

	public OTAUpdater(String url, String checksum, boolean forced)
	{
		this.url = url;
		this.forced = forced;
		this.checksum = checksum;
	}

	//---

	private Context getContext()
	{
		return ApplicationEx.getInstance().getApplicationContext();
	}

	//---

	static public void go(String url, String checksum, boolean forced)
	{
		// (go)
		(new OTAUpdater(url, checksum, forced)).go();
	}

	//---

	@Override
	public void go1()
	{
		// (save data first)
		OTAPreparer preparer = new OTAPreparer();
		// go2 continues only once the preparer is ready, which OTAPreparer signals 30 s after
		// prepareForOta.
		preparer.OnBusyListeners.addOnce(new OnReadyListener<OTAPreparer>()
		{
			@Override
			public void onReady(OTAPreparer otaPreparer)
			{
				OTAUpdater.this.go2();
			}
		});
		preparer.go();
	}

	public void go2()
	{
		// A local file skips the download and goes straight to go3 on the executor.
		if (file != null)
		{
			// (go installation directly)
			getExecutor().execute(this::go3);
			return;
		}
		Log.d(TAG, "Prepare downloading of ota.");

		status = OTAUpdateStatus.DOWNLOADING;
		OnChangedListeners.onChanged(this);
		OnChangedListenersOnUI.onChanged(this);

		// A fixed name, the same one OTAPreparer skips and purge deletes, so any earlier download
		// is removed first.
		final File targetFile = PLStorage.getFile(PLStorageFolderConstants.FILES, "tempota.zip");

		// (just in case)
		FileEx.deleteFile(targetFile);

		HttpRequest request = new HttpRequest();
		request.checksum = checksum;
		request.url = url;
		request.target = targetFile;

		// Each progress event copies the counters into the static fields and notifies both
		// listener sets.
		request.OnDataProgressListeners.add((OnDataProgressListener) (availableBytes, totalBytes) ->
		{
			OTAUpdater.this.totalBytes = totalBytes;
			OTAUpdater.this.availableBytes = availableBytes;
			OnChangedListeners.onChanged(OTAUpdater.this);
			OnChangedListenersOnUI.onChanged(OTAUpdater.this);
		});

		request.OnBusyListenersOnUI.add(new OnReadyListener<HttpRequest>()
		{
			@Override
			public void onReady(final HttpRequest request)
			{
				// Both the request's isSuccess() and its isSuccess field must be true; any failure
				// ends the job without installing.
				boolean wasSuccess = (request.isSuccess() && request.isSuccess);

				Log.d(TAG, "Finished downloading of ota : success = " + wasSuccess);

				status = OTAUpdateStatus.IDLE;
				OnChangedListeners.onChanged(OTAUpdater.this);
				OnChangedListenersOnUI.onChanged(OTAUpdater.this);

				if (!wasSuccess)
				{
					OTAUpdater.this.getExecutor().execute(OTAUpdater.this::completeUpdate);
					return;
				}

				FileEx.setGlobalPermission(targetFile);

				status = OTAUpdateStatus.INSTALLING;
				// go3 reads file, so it must be set before go3 is queued.
				OTAUpdater.this.file = targetFile;
				OnChangedListeners.onChanged(OTAUpdater.this);
				OnChangedListenersOnUI.onChanged(OTAUpdater.this);

				// (go installation)
				OTAUpdater.this.getExecutor().execute(OTAUpdater.this::go3);
			}
		});
		request.go();

		Log.d(TAG, "Started downloading of ota.");
	}

	//---

	public void go3()
	{
		Log.d(TAG, "Start applying to ota.");

		// (disabled StrictMode Api)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			try
			{
				// Reflectively calls StrictMode's hidden disableDeathOnFileUriExposure on API 24
				// and later; any failure is printed and installation continues.
				Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				method.invoke(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// (go installation)
		Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.OTA);
		intent.putExtra("path", file.getAbsolutePath());
		// The intent carries the file path, install set to false, and the checksum.
		intent.putExtra("install", false);
		intent.putExtra("checksum", checksum);

		// (write the version to cache (if necessary))
		if (!StringUtils.isEmpty(checksum))
		{
			File checksumReferenceFile = PLStorage.getFile(PLStorageFolderConstants.CACHE, "/firmwares/" + checksum);
			// If not forced and the file under cache/firmwares/<checksum> holds "35", the OTA is
			// treated as applied and the job completes without broadcasting.
			if (!forced && String.valueOf(VERSION).equals( FileEx.readString(checksumReferenceFile) ))
			{
				status = OTAUpdateStatus.IDLE;
				OnChangedListeners.onChanged(OTAUpdater.this);
				OnChangedListenersOnUI.onChanged(OTAUpdater.this);
				Log.d(getClass().getName(), String.format("Already applied ota %s according to %s.", checksum, checksumReferenceFile.getAbsolutePath()));
				getExecutor().execute(this::completeUpdate);
				return;
			}

			// Recorded before the broadcast, so any later unforced run with this checksum stops at
			// the check above.
			FileEx.writeString(checksumReferenceFile, String.valueOf(VERSION));
		}

		ContextEx.getInstance().sendBroadcast(intent);

		// (schedule worst-case completion)
		ThreadEx.runOnBackgroundThread(() ->
		{
			OTAUpdater.this.getExecutor().execute(OTAUpdater.this::completeUpdate);
		}, TIMEOUT_20MIN);
	}

	//---

	private void completeUpdate()
	{
		Log.i(getClass().getName(), "All done");

		onReadyPending();
	}

	//---

	public static void purge()
	{
		try
		{
			// The scripts-folder ota.zip is kept while either update-status file exists. The
			// temporary download is always removed, and any exception is ignored.
			if (!FileEx.exists(PLUpdateStatusFile.getFileForUpdatingSystem()) &&
				!FileEx.exists(PLUpdateStatusFile.getFileForUpdatingSystemPending()))
			{
				FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_DATA, "ota.zip"));
			}

			FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.FILES, "tempota.zip"));
		}
		catch (Exception e)
		{
		}
	}

	//---

	public enum OTAUpdateStatus { IDLE, DOWNLOADING, INSTALLING }
}
