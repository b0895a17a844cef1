/*
 * Downloads every file a PLResponse needs as a Job, in three steps. go1 resets the state, gathers
 * the targets from the Common, Meta and File helpers and queues a request for each target whose
 * file is missing, then hands off to go2 on the executor. go2 holds a Wi-Fi lock while the queue
 * runs. When the queue reports ready, the run's counters are folded into this object and go3
 * either schedules another pass or completes the job through onReadyPending. Progress listeners
 * are attached to each new queue, one set for background threads and one for the UI thread.
 */
package com.pelnoro.media_unit.objects;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelnoro.media_unit.utils.WifiLockUtils;
import com.pelnoro.media_unit.utils.importers.TargetFile;
import com.pelnoro.shared.objects.Function;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnDataQueueProgressListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.NetRequest;
import com.pelnoro.shared.objects.web.NetRequests;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDownloader extends Job<MediaDownloader> {
	
	protected 	NetRequests 								queue;
	protected	PLResponse									data;

	public		int 										downloaded;
	public 		boolean										isWaitingForServer;
	public		boolean										isWaitingForServerAvail;

	private 	final 	int 								RETRIES = 0;
	
	protected	OnDataQueueProgressListeners				OnDataQueueProgressListeners 		= new OnDataQueueProgressListeners(false);
	protected	OnDataQueueProgressListeners				OnDataQueueProgressListenersOnUI 	= new OnDataQueueProgressListeners(true);
	protected 	WifiManager.WifiLock						wifiLock;

	private		int											retries 							= 0;
	
	public 		MediaDownloaderStatusConstants				status 								= MediaDownloaderStatusConstants.DOWNLOADING;
	
	private		final	String								TAG 								= "MediaDownloader";
	
	public MediaDownloader(PLResponse data) {
		this.data = data;
	}
	
	public enum MediaDownloaderStatusConstants {
		DOWNLOADING,
		WAITING
	}
	
	/**
	 * Static methods with the same name in the subclasses hide this one rather than override it,
	 * so each subclass version is called explicitly by class. The results are unioned into one
	 * HashSet.
	 */
	protected static Set<TargetFile> getAllTargets(PLResponse data) {
		Set<TargetFile> targetFiles = new HashSet<TargetFile>();
		
		SetEx.addAll(targetFiles, MediaDownloaderCommon.getAllTargets(data));
		SetEx.addAll(targetFiles, MediaDownloaderMeta.getAllTargets(data));
		SetEx.addAll(targetFiles, MediaDownloaderFile.getAllTargets(data));
		
		return targetFiles;
	}
	
	public static Set<File> getAllFiles(PLResponse data) {
		Set<TargetFile> targetFiles = getAllTargets(data);
		Set<File> files 			= SetEx.transform(targetFiles, TargetFile::getFile);
 		
		return files;
	}

	@Override
	protected void go1() {
		queue 						= new NetRequests();
		isWaitingForServer 			= false;
		isWaitingForServerAvail 	= false;
		status 						= MediaDownloaderStatusConstants.DOWNLOADING;
		
		queue.OnDataQueueProgressListeners.add		(OnDataQueueProgressListeners);
		queue.OnDataQueueProgressListenersOnUI.add	(OnDataQueueProgressListenersOnUI);
		// Targets whose file already exists are filtered out, so a repeated run queues only the
		// files still missing.
		queue.addOnce(getAllDownloadableJobs(data));

		// Running go2 on the executor lets go1 return without waiting for the downloads.
		getExecutor().execute(this::go2);
	}
	
	protected static List<NetRequest<?>> getAllRequests(PLResponse data) { 
		List<NetRequest<?>> netRequests = ListsEx.transform(getAllTargets(data), new Function<TargetFile, NetRequest<?>>() 
		{
			@Override
			public NetRequest<?> apply(TargetFile targetFile) {
				HttpRequest downloadRequest = new HttpRequest();
				downloadRequest.url		 	= targetFile.url;
				downloadRequest.name	 	= "file download";
				downloadRequest.target	 	= targetFile.getFile();
				
				return downloadRequest;
			}
		});
		
		return netRequests;
	}
	
	protected static List<NetRequest<?>> getAllDownloadableJobs(PLResponse data) {
		List<NetRequest<?>> allRequests = getAllRequests(data);
		List<NetRequest<?>> downloadableRequests = ListsEx.filter(allRequests, new Predicate<NetRequest<?>>() {
			
			@Override
			public boolean apply(NetRequest<?> request) {
				// Existence of the local file alone decides whether a request is queued.
				return !request.target.exists();
			}
		});
		
		return downloadableRequests;
	}
	
	protected void go2() {
		try {
			wifiLock = WifiLockUtils.acquire(WifiManager.WIFI_MODE_FULL, "Keeping wifi lock during file download.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The listener is registered before queue.go so that a queue finishing quickly still
		// triggers it. It releases the Wi-Fi lock first. The waiting flags are only ever set to
		// true here and are reset only by go1, while downloaded adds up across passes.
		queue.OnBusyListeners.addOnce(new OnReadyListener<NetRequests>() {
			@Override
			public void onReady(NetRequests aSource) {
				if (wifiLock != null) {
					WifiLockUtils.release(wifiLock);
					wifiLock = null;
				}
								
				if (aSource.isWaitingForServer) {
					isWaitingForServer = true;
				}
				
				if (aSource.isWaitingForServerAvail) {
					isWaitingForServerAvail = true;
				}
				
				if (aSource.downloaded > 0) {
					downloaded += aSource.downloaded;
				}
				
				go3();
			}
		});
		
		queue.go();
	}
	
	private void go3() {
		// A new pass runs only while the server reported pending work and retries remain. Each
		// pass uses up one retry, sets status to WAITING and re-runs go2 on a background thread
		// after the delay. retries starts at 0, and otherwise the job completes.
		if (isWaitingForServer && retries > 0) {
			retries--;
			status = MediaDownloaderStatusConstants.WAITING;
			int delay = getDelayForWaiting(retries);
			Log.d(TAG, "Waiting for background processing on server in " + delay + "ms");
			
			ThreadEx.runOnBackgroundThread(() -> go2(), delay);
		} else {
			onReadyPending();
		}
	}
	
	/**
	 * The index is the negated retry count, used on a one-element list. Example: retries 0 gives
	 * index 0 and 5000 ms; retries 2 gives index -2, the lookup throws, and 30000 ms is returned.
	 */
	private int getDelayForWaiting(int retries) {
		int index = 0 - retries;
		final int DEFAULT_DELAY = 30000;
		try {
			int delay = ListsEx.of(5000).get(index);
			return delay;
		} catch (Exception e) {
			return DEFAULT_DELAY;
		}
	}
}
