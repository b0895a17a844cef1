package com.pelnoro.shared.objects;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.PackageManagerEx;

import java.util.List;

public class ActivityManagerEx {
	private static final String TAG = "ActivityManagerEx";
	private static ActivityManager instance;
	/**
	 * A single shared MemoryInfo is refilled by every getMemoryInfo call. A previously returned
	 * object therefore changes whenever anyone calls again.
	 */
	private static final MemoryInfo _memInfo = new ActivityManager.MemoryInfo();
	
	/**
	 * Get the default Activity Manager.
	 */
	public static ActivityManager getInstance() {
		// Cached lazily without synchronization.
		if(instance == null) {
			instance = (ActivityManager) ContextEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		}
		return instance;
	}
	
	/**
	 * Get the application's currently available and total memory. 
	 * The memory info is retrieved from the system.
	 * @return app memory info.
	 */
	public static MemoryInfo getMemoryInfo() {
		ActivityManager activityManager = ActivityManagerEx.getInstance();
        activityManager.getMemoryInfo(ActivityManagerEx._memInfo);
		
		return ActivityManagerEx._memInfo;
	}
	
	/**
	 * Get the reference of a running app process.
	 * @param processName process name to search for.
	 * @return running app process reference.
	 */
	public static RunningAppProcessInfo getRunningAppProcess (String processName) {
        ActivityManager activityManager = ActivityManagerEx.getInstance();
    	if (activityManager != null) {
        	List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        	
        	for (int i = 0; i < processes.size(); i++) {
        		RunningAppProcessInfo process = processes.get(i);
        		// The name comparison ignores case, and the first matching process in the returned
        		// list wins.
        		if (processName.equalsIgnoreCase(process.processName)){
        			return process;
        		}
        	}
    	}
    	return null;
	}
	
	/**
	 * Closes the application associated with this process. 
	 * The process is killed, sent a kill signal and its background processes are killed.
	 * @param processName app process name.
	 */
	public static void killRunningAppProcessNow (String processName) {
        ActivityManager activityManager = ActivityManagerEx.getInstance();
    	if (activityManager != null) {
    		RunningAppProcessInfo process =  getRunningAppProcess(processName);
    		if (process != null){
    			Log.d(TAG, "Process kill : " + process.processName);
    			// Three kills in sequence on the same target: killProcess, an explicit SIGNAL_KILL
    			// to the pid, then killBackgroundProcesses by name.
    			android.os.Process.killProcess(process.pid);
    			android.os.Process.sendSignal(process.pid, android.os.Process.SIGNAL_KILL);
    			activityManager.killBackgroundProcesses(process.processName);
    		}
    		else {
    			Log.d(TAG, "Process kill aborted, could not be found : " + processName);
    		}
    	}
	}
	
	/**
	 * Clear application cache and reset browser data by clearing the application data.
	 */
	public static void clearAppData() {
		try {
			// Store builds, the PHILIPS_3550Q unit and API 23 and above only clear the WebView
			// cache. Only other units below API 23 wipe all app data through
			// clearApplicationUserData.
			if(PackageManagerEx.isStoreVersion()) {
				WebViewEx.clearCache();
			}
			else if (UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_3550Q || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				WebViewEx.clearCache();
			}
			else {
				ActivityManager mngr = ActivityManagerEx.getInstance();
				mngr.clearApplicationUserData();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
