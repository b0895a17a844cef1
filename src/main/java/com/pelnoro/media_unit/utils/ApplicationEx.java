package com.pelnoro.media_unit.utils;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.objects.BaseApplication;
import com.pelnoro.media_unit.objects.LowMemoryWatchDogService;
import com.pelnoro.media_unit.objects.PLMaintenanceSevice;
import com.pelnoro.media_unit.objects.PLOfflineWatchDogService;
import com.pelnoro.media_unit.objects.PLRebootIntervalService;
import com.pelnoro.media_unit.objects.PLRebootService;
import com.pelnoro.media_unit.objects.PLReloadIntervalService;
import com.pelnoro.media_unit.objects.PLWatchDog;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.sound.SoundPlayer;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.PLKeepAlive;
import com.pelnoro.shared.objects.SimpleDateFormatEx;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The application class of the media unit. It adds to the shared ApplicationEx the current
 * activity, the player start date, the boot date and the current server data. It gives WorkManager its
 * configuration, which starts it on first use.
 */
public class ApplicationEx extends BaseApplication implements Configuration.Provider {

    private static final String TAG = ApplicationEx.class.getSimpleName();

    /**
     * Weak, so a destroyed activity can still be collected; getCurrentActivity then returns null.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * Set when the player starts; null before that.
     */
    public NTPDate started;

    public static ApplicationEx getInstance() {
        return (ApplicationEx) instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Milliseconds since the player started, or 0 before it has.
     */
    public static long elapsedPlaytime() {
        NTPDate started = getInstance() != null ? getInstance().started : null;
        return started != null ? NTPDate.diff(started, NTPDate.now()) : 0;
    }

    public NTPDate getStarted() {
        return started;
    }

    /**
     * The data the player runs on: the last saved server response, loaded from file if needed.
     */
    public PLResponse getData() {
        return PLSyncJob.getLastSavedData();
    }

    /**
     * Boot moment: elapsed realtime 0, converted to wall time.
     */
    private static Date getBootedDate() {
        return NTPDate.createFromElapsedTime(0).toDate();
    }

    public String getBootedUTC() {
        return DateEx.convertToUTCString(getBootedDate());
    }

    public String getBootedTime() {
        return SimpleDateFormatEx.format(SimpleDateFormatEx.CLOCK_TIME, getBootedDate());
    }

    /**
     * Called by ActivityMain at the end of its storage startup: starts the watchdogs, the interval
     * services, the daily maintenance, the DPMS schedule tick (WakeService) and plays the startup sound.
     */
    public void onSdcardReady() {
        Log.d(TAG, "onSdcardReady");
        PLWatchDog.onStartup();
        PLKeepAlive.onStartup();
        PLOfflineWatchDogService.onStartup();
        PLRebootIntervalService.onStartup();
        PLReloadIntervalService.onStartup();
        PLRebootService.onStartup();
        LowMemoryWatchDogService.onStartup();
        PLMaintenanceSevice.getInstance().start();
        WorkManager.getInstance(this).enqueueUniqueWork(WakeService.class.getName(), ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(WakeService.class));
        SoundPlayer.playSoundEffect(PLSoundConstants.STARTUP);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
