/*
 * Runs the media unit's full-screen main activity. Startup is a staged chain: onCreate, then
 * onStartUp1 to onStartUp3, then onStartUpSdCard posted to the UI thread. Together they start the
 * background services, run a health status check and then hand over to playback in vwScreen. Sync
 * results arrive through onSyncChangeListener, which chooses between the activation view, the
 * health status view and the screen. Overlay views are created lazily and placed into numbered
 * layers, while orientation, soft keyboard, timezone and boot animation come from the latest sync
 * response or stored values. Key and touch events keep the display active and drive shortcuts, and
 * two log listeners react to graphics errors with a reload, reboot or software rendering.
 */
package com.pelnoro.media_unit;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.pelnoro.media_unit.enums.ActivityOrientationConstants;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.healthstatus.ActivationView;
import com.pelnoro.media_unit.healthstatus.Health;
import com.pelnoro.media_unit.healthstatus.HealthStatusView;
import com.pelnoro.media_unit.interfaces.OnAnrListener;
import com.pelnoro.media_unit.interfaces.OnKeyEventListeners;
import com.pelnoro.media_unit.interfaces.OnLogListener;
import com.pelnoro.media_unit.interfaces.OnVisibilityChangeListener;
import com.pelnoro.media_unit.objects.AnrListener;
import com.pelnoro.media_unit.objects.IdleService;
import com.pelnoro.media_unit.objects.MemoryAllocWatchDogService;
import com.pelnoro.media_unit.objects.NetworkMonitorReceiver;
import com.pelnoro.media_unit.objects.OTAUpdater;
import com.pelnoro.media_unit.objects.PLActivationCode;
import com.pelnoro.media_unit.objects.PLAnalyticsService;
import com.pelnoro.media_unit.objects.PLCommandService;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLDebugService;
import com.pelnoro.media_unit.objects.PLLauncher;
import com.pelnoro.media_unit.objects.PLManualSyncJob;
import com.pelnoro.media_unit.objects.PLMemGcService;
import com.pelnoro.media_unit.objects.PLPlaybackCatchupJob;
import com.pelnoro.media_unit.objects.PLRemoteControlService;
import com.pelnoro.media_unit.objects.PLReportJob;
import com.pelnoro.media_unit.objects.PLReportService;
import com.pelnoro.media_unit.objects.PLResources;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLRestartCounter;
import com.pelnoro.media_unit.objects.PLResumeService;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLSyncService;
import com.pelnoro.media_unit.objects.PLTriggerService;
import com.pelnoro.media_unit.objects.PLUpdateJob;
import com.pelnoro.media_unit.objects.PLWebCacheClearIntervalService;
import com.pelnoro.media_unit.objects.PendingInstall;
import com.pelnoro.media_unit.objects.ReloadService;
import com.pelnoro.media_unit.objects.SonySystemApi;
import com.pelnoro.media_unit.objects.TemperatureListener;
import com.pelnoro.media_unit.objects.ThermalHalWriter;
import com.pelnoro.media_unit.receivers.PingReceiver;
import com.pelnoro.media_unit.usb.PLUsbManager;
import com.pelnoro.media_unit.utils.ActivityEx;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.CpuGovernorService;
import com.pelnoro.media_unit.utils.DpmsState;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NTPService;
import com.pelnoro.media_unit.utils.PLBootStatusFile;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLOrientation;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStorageInitializer;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PLUpdateStatusFile;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.TimeZoneJob;
import com.pelnoro.media_unit.utils.WakeLockUtils;
import com.pelnoro.media_unit.utils.WindowUtils;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLNetLog;
import com.pelnoro.media_unit.utils.logs.PLPlayLog;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.media_unit.utils.logs.PLTrackingLog;
import com.pelnoro.media_unit.utils.transitions.TransitionAnimation;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.media_unit.views.DebugView;
import com.pelnoro.media_unit.views.DialogWebView;
import com.pelnoro.media_unit.views.PLDpmsView;
import com.pelnoro.media_unit.views.PLGadgetsView;
import com.pelnoro.media_unit.views.PLLogView;
import com.pelnoro.media_unit.views.PLRemoteControlView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.media_unit.views.PLWebViewXWalk;
import com.pelnoro.network_manager.objects.NetDisablerService;
import com.pelnoro.network_manager.tests.EthernetDhcpTest;
import com.pelnoro.network_manager.tests.EthernetStaticIpTest;
import com.pelnoro.network_manager.tests.WifiDhcpTest;
import com.pelnoro.network_manager.tests.WifiStaticIpTest;
import com.pelnoro.network_manager.views.NetworkView;
import com.pelnoro.shared.objects.AssetsEx;
import com.pelnoro.shared.objects.AsyncWriter;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DecorViewEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnFileListener;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.OnStatusChangedListener;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.PLProxyConsumer;
import com.pelnoro.shared.objects.PLTimerWatchDog;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.ViewEx;
import com.pelnoro.shared.objects.WebViewEx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.xwalk.core.XWalkInitializer;

public class ActivityMain extends ActivityEx {

    private static final String TAG = ActivityMain.class.getSimpleName();

    private static final int ANR_FALLBACK_TIMEOUT = 120000;
    /**
     * Timeout in ms (30 s) given to the AnrListener in onStartUp2; it is set before start() so it
     * applies from the first check.
     */
    private static final int ANR_LISTENER_TIMEOUT = 30000;
    /**
     * Cooldown of 10 s after a manual sync reports it is no longer busy; onManualSyncRequest
     * ignores requests until it runs out.
     */
    private static final int LAST_MANUAL_SYNC_REQUEST_TIMEOUT = 10000;

    /**
     * True for 1 s after startAndroidSettingsActivity launches the settings screen; it is static,
     * so it is not tied to one activity instance.
     */
    private static boolean isAndroidSettingsOpening;
    private static final int REQUEST_ANDROID_SETTINGS = 1001;


    public static final int REQUEST_OUT_OF_PROCESS_PLAYER = 1002;


    /**
     * Cache for _isHealthStatusRequiredForSystem; null means not yet evaluated. The evaluation
     * writes the version and counter files, so caching keeps those writes to one run per activity
     * instance.
     */
    private Boolean _isHealthStatusRequiredForSystem;
    /**
     * Static flag that makes isHealthStatusRequired() return true; onCreate and onNewIntent set
     * it, and nothing in this class clears it.
     */
    private static boolean healthStatusRequired;
    /**
     * 600000 ms is 10 minutes of uptime; any start within this window after boot shows the health
     * status.
     */
    private static final long HEALTH_STATUS_START_TIMEOUT = 600000;
    private static final long ION_LISTENER_MIN_ELAPSED_REALTIME = 600000;

    public static boolean licenceFetchCalled;

    /**
     * Listeners that see each key event before any built-in handling in onKeyEvent, unless the
     * network manager view is visible; a listener that consumes the event also disables vwScreen.
     */
    public OnKeyEventListeners OnKeyEventListeners = new OnKeyEventListeners();

    /**
     * Non-null while a health check runs. openHealthStatusView returns early when it is set, and
     * it is cleared just before openPlayer2 so a later sync change can open a new check.
     */
    private Health healthObject;

    private boolean isPlayerPending;

    private PowerManager.WakeLock keepAliveWakeLock;

    private XWalkInitializer mXWalkInitializer;

    /**
     * Digit buffer for debug key tests: F7 sets it to an empty string, digit keys append while it
     * is non-null, and F8 runs the numbered test and sets it back to null.
     */
    private String testing;



    /**
     * Counts one specific ION allocation error in the system log. After more than 100 matching
     * entries it fires once, because isPending then stays true. The reload itself only happens
     * when uptime exceeds 16 minutes (960000 ms). If the match that crosses the threshold comes
     * earlier, isPending is still set and no later entry triggers a reload.
     */
    private final OnLogListener<PLLog.Entry> onIONAllocListener = new OnLogListener<PLLog.Entry>() {
        private static final int MIN_COUNTER = 100;
        private int counter = 0;
        private boolean isPending = false;

        @Override
        public void onEntryRemoved(PLLog.Entry entry) {

        }

        @Override
        public void onEntryAdded(PLLog.Entry entry) {
            if(entry.kind == PLLog.EntryKind.ERROR && entry.message.contains("E/ion: ioctl ION_IOC_ALLOC(c0144900) failed with code -1: No such device")) {
                // The counter is pre-incremented, so the 101st matching error entry is the first
                // one that passes the check.
                if(++counter > MIN_COUNTER && !isPending) {
                    isPending = true;
                    if(SystemClock.elapsedRealtime() > 16 * 60 * 1000) {
                        PLSystemAPI.reload("ION");
                    }
                }
            }
        }
    };


    /**
     * Reacts to the first log error reporting an invalid current EGL display. It switches itself
     * off and removes itself from the system log listeners, so it acts at most once. Past 16
     * minutes of uptime it reboots; earlier it turns off the XWalk web view's hardware
     * acceleration hint and switches it to software rendering.
     */
    private final OnLogListener<PLLog.Entry> onEGLLogListener = new OnLogListener<PLLog.Entry>() {
        private boolean active = true;

        @Override
        public void onEntryRemoved(PLLog.Entry entry) {
        }

        // Any exception while reading the entry, such as a null message, counts as not fatal.
        private boolean isFatalEglError(PLLog.Entry entry) {
            try {
                if(entry.kind != PLLog.EntryKind.ERROR)
                    return false;
                if(entry.message.contains("checkAndUpdateEglState: invalid current EGLDisplay"))
                    return true;
            } catch(Exception ex) {
                //do nothing
            }
            return false;
        }

        @Override
        public void onEntryAdded(PLLog.Entry entry) {
            if(isFatalEglError(entry)) {
                Log.d(TAG, "EGL_BAD_DISPLAY reported!");
                // The active flag catches entries delivered before the removal below takes effect,
                // so the reboot or rendering switch runs only once.
                if(!active)
                    return;
                active = false;
                PLSystemLog.getInstance().OnLogListeners.remove(ActivityMain.this.onEGLLogListener);
                if(SystemClock.elapsedRealtime() > 16 * 60 * 1000) {
                    PLSystemAPI.reboot("System reported EGL_BAD_DISPLAY");
                } else {
                    PLWebViewXWalk.setIsHardwareAcceleratedSuggested(false);
                    PLWebViewXWalk.setSoftwareRendering(true);
                }
            }

        }
    };


    /**
     * DPMS state added while the activation view is shown (30 minutes); it is kept so
     * hideAccessoryView can remove exactly that state.
     */
    private DpmsState activationDpmsState;

    /**
     * Runs on the UI thread after each sync job change and decides what is shown next. An
     * auth-login error with a valid activation code shows the activation view over the new data
     * and stops there. Otherwise the activation view is dropped and a running health check is
     * resumed. When no health check runs, missing or empty active data opens the health status
     * view instead of reloading the screen.
     */
    private final OnChangedListener<PLSyncJob> onSyncChangeListener = new OnChangedListener<PLSyncJob>() {
        @Override
        public void onChanged(PLSyncJob job) {
            // Keyboard, orientation and remote control are reloaded first on every change, because
            // the rest of the handler may return early.
            reloadSoftKeyboard();
            reloadOrientation();
            reloadRemoteControl();

            if(job.data != null) {
                if(job.data.status == PLServerStatusConstants.ERR_AUTH_LOGIN
                        && job.activationCode != null
                        && job.activationCode.isValid()) {
                    showAccessoryView(getActivationView(), job.activationCode);
                    vwGadgets.setObject(job.data);
                    vwScreen.setObject(job.data);
                    return;
                }
            }
            hideAccessoryView(vwActivation);

            if(healthObject != null) {
                if(!healthObject.isRestarting()) {
                    healthObject.resume();
                }
            }


            // Only checked when no health check is running; while one runs, control falls through
            // to reloadScreen below.
            if(healthObject == null) {
                PLResponse active = PLSyncJob.getActiveData(job);
                if(active == null) {
                    openHealthStatusView();
                    return;
                }
                if(CollectionsEx.isEmpty(active.getAllActiveItems())) {
                    openHealthStatusView();
                    return;
                }
            }
            reloadScreen();
        }
    };




    /**
     * Rotating wrapper from the rotate_layout library. If the inflated layout has no such view it
     * stays null, and setRequestedOrientation rotates vwActivityContainer instead.
     */
    private RotateLayout vwActivityDecorView;
    private FrameLayout vwActivityContainer;
    private PLDpmsView vwDpms;
    private PLScreenView vwScreen;
    /**
     * Eight overlay layers at indexes 0 to 7 in the order added in onCreate. getActivityContainer
     * picks layers by index for the lazily created views, and the dialog methods use the last
     * entry.
     */
    private final List<FrameLayout> vwActivityLayers = new ArrayList<>();
    private DebugView vwDebug;
    private PLGadgetsView vwGadgets;
    private PLLogView vwLog;
    /**
     * Generation counter for reloadPauseResumePending; only the runnable that captured the latest
     * value acts.
     */
    private int isPausedCounter = 0;
    /**
     * isPaused is the lifecycle state requested last; isPausedActive is the state already passed
     * on to vwScreen.
     */
    private boolean isPaused = false;
    private boolean isPausedActive = false;
    private HealthStatusView vwHealthStatus;
    private NetworkView vwNetwork;
    private ActivationView vwActivation;
    private PLRemoteControlView vwRemoteControl;
    /**
     * Kept as one Runnable instance so ThreadEx.removeCallbacks can cancel a pending delayed hide
     * of the activation view.
     */
    private final Runnable hideActivationAccessoryView = new Runnable() {
        @Override
        public void run() {
            hideAccessoryView(vwActivation);
        }
    };
    /**
     * One shared instance: openPlayer2 posts it with a delay, and hideAccessoryViews removes it
     * first, so a direct call cancels any pending run.
     */
    private final Runnable hideAccessoryViews = this::hideAccessoryViews;
    /**
     * Time of the last menu key press and the press count for the six-press settings shortcut in
     * onKeyEvent.
     */
    private Date lastMenuButtonClick;
    private int menuButtonClicks = 0;
    /**
     * True from the start of a manual sync until 10 s after it reports ready; it blocks
     * overlapping requests.
     */
    private boolean manualSyncRequestDisabled = false;
    /**
     * Counts toggleLogView calls since the last real toggle; used for the double-press rule on the
     * blue button.
     */
    private int toggleLogViewCounter = 0;


    /**
     * Each view is set in its own try block, so a null or failing container does not keep the flag
     * off vwScreen.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        try {
            vwActivityContainer.setKeepScreenOn(keepScreenOn);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            vwScreen.setKeepScreenOn(keepScreenOn);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * True only while the log view is visible; every other case, including a visible network view,
     * returns false.
     */
    public boolean isFocused() {
        if(vwLog != null && vwLog.getVisibility() == View.VISIBLE) return true;
        if(vwNetwork != null && vwNetwork.getVisibility() == View.VISIBLE) return false;
        return false;
    }


    private ThermalHalWriter thermalHalWriter;


    /**
     * Created in onResume on all unit types but one and stopped in onDestroy; the null check in
     * onResume keeps it to one receiver per instance.
     */
    private PingReceiver pingReceiver;

    /**
     * Handles intents delivered to the running instance. On the one unit type, a non-empty auth
     * key extra replaces the system API token. The health status flag can be raised here but is
     * never lowered.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(UnitTypeConstants.isSony() && intent != null && intent.hasExtra(SonySystemApi.AUTH_KEY_EXTRA)) {
            String authKey = intent.getStringExtra(SonySystemApi.AUTH_KEY_EXTRA);
            if(!StringEx.isEmpty(authKey))
                SonySystemApi.setAuthToken(authKey);
        }
        if(isHealthStatusRequired(intent)) {
            healthStatusRequired = true;
        }
    }

    /**
     * On API 21 and later this reapplies immersive mode, the hidden action bar and fullscreen
     * after every focus change, matching what onCreate and onResume do.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DecorViewEx.enableImmersiveMode(getWindow().getDecorView());

            ActionBar actionBar = getActionBar();
            if(actionBar != null)
                actionBar.hide();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Startup order matters here. Work that must not wait for the UI runs before super.onCreate:
     * auth token, current activity, a 10 s wake lock, ADB setup on a background thread and the
     * file listener. The boot and update status files are marked successful only after the process
     * has been up for 1 hour and 16 minutes, so an earlier exit leaves them unset. After the
     * layout is set, the container stays hidden until orientation is applied, and onStartUp then
     * runs the remaining startup steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(UnitTypeConstants.isSony() && getIntent().hasExtra(SonySystemApi.AUTH_KEY_EXTRA)) {
            String authKey = getIntent().getStringExtra(SonySystemApi.AUTH_KEY_EXTRA);
            if(!StringEx.isEmpty(authKey))
                SonySystemApi.setAuthToken(authKey);
        }
        // Registered first so getInstance() and other users of the current activity can find this
        // instance during the rest of startup.
        ApplicationEx.setCurrentActivity(this);
        Log.d(TAG, "onCreate.1");
        // Wakes the screen and holds a full wake lock for 10000 ms while startup runs.
        WakeLockUtils.acquire(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pelnoro:startup", 10000);
        ThreadEx.runOnBackgroundThread(this::reloadADB);
        fixFileSystem();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DecorViewEx.enableImmersiveMode(getWindow().getDecorView());

            ActionBar actionBar = getActionBar();
            if(actionBar != null)
                actionBar.hide();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        PLSystemAPI.sendStartup();

        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLBootStatusFile.setBootSuccessful(true);
            }
        }, 60 * 60 * 1000);
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLUpdateStatusFile.setUpdateSuccessful(true);
            }
        }, 16 * 60 * 1000);

        Log.d(TAG, "onCreate.2");

        // The XWalk runtime initialises asynchronously when it is supported; the callbacks are
        // empty, so startup does not wait for it.
        if(PLWebViewXWalk.isSupported()) {
            mXWalkInitializer = new XWalkInitializer(new XWalkInitializer.XWalkInitListener() {
                @Override
                public void onXWalkInitCancelled() {
                }

                @Override
                public void onXWalkInitCompleted() {
                }

                @Override
                public void onXWalkInitFailed() {
                }

                @Override
                public void onXWalkInitStarted() {
                }
            }, this);
            mXWalkInitializer.initAsync();
        }

        super.onCreate(savedInstanceState);

        fixFileSystem();
        PLSystemAPI.grantRuntimePermissions();

        // Permits disk and network access on this thread, since much of the startup below reads
        // and writes files on the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        getWindow().setFormat(PixelFormat.RGB_888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowUtils.hideSystemUI(this);

        // When the health status is required, leftover accessory views are cleared first, and the
        // static flag makes isHealthStatusRequired() true for the rest of startup.
        if(isHealthStatusRequired(getIntent())) {
            hideAccessoryViews();
            healthStatusRequired = true;
        }

        Log.d(TAG, "onCreate.3");

        // Units without rotation support get a separate layout; the ids below are looked up in
        // whichever layout was set.
        if(!PLOrientation.isRotationSupported()) {
            setContentView(R.layout.activity_main_2);
        } else {
            setContentView(R.layout.activity_main);
        }

        vwGadgets = (PLGadgetsView) findViewById(R.id.vwGadgets);
        vwDebug = (DebugView) findViewById(R.id.vwDebug);
        vwDpms = (PLDpmsView) findViewById(R.id.vwDpms);
        vwActivityDecorView = (RotateLayout) findViewById(R.id.vwActivityDecorView);
        vwActivityContainer = (FrameLayout) findViewById(R.id.vwActivityContainer);
        vwScreen = (PLScreenView) findViewById(R.id.vwScreen);
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer0));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer1));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer2));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer3));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer4));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer5));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer6));
        vwActivityLayers.add((FrameLayout) findViewById(R.id.vwActivityLayer7));

        // keep the container hidden until orientation is applied
        vwActivityContainer.setVisibility(View.GONE);
        // After 1 s, keyboard, orientation and remote control are applied, and the container
        // becomes visible 300 ms later, about 1.3 s after onCreate.
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                reloadSoftKeyboard();
                reloadOrientation();
                reloadRemoteControl();
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        vwActivityContainer.setVisibility(View.VISIBLE);
                    }
                }, 300);
            }
        }, 1000);

        // Only units of that type start USB management and have USB devices granted.
        if(UnitTypeConstants.isPusco(UnitTypeConstants.getUnitTypeFromSystemProvider())) {
            PLUsbManager.getInstance().startWhenReady();
            PLSystemAPI.grantUsbDevices();
        }

        Log.d(TAG, "onCreate.4");
        onStartUp();
        Log.d(TAG, "onCreate.5");
    }

    /**
     * Second startup stage, posted by onStartUp3. It consumes a system proxy when flagged and may
     * ask for an exemption from battery optimisations. It resets the update status after 30 s and
     * purges OTA data after 10 s. It then starts the background services in a fixed order,
     * reapplies keyboard, orientation and remote control, clears the trash folder, migrates the
     * config and tells the application the storage is ready.
     */
    private void onStartUpSdCard() {
        Log.d(TAG, "onStartUpSdCard.1");
        Log.d(TAG, "onStartUpSdCard.2");

        if(PLProxy.isSystemProxyConsumed())
            PLProxyConsumer.consumeSystemProxy();


        WebViewEx.getDesktopUserAgent();


        if(!PackageManagerEx.isStoreVersion()) {

            // The battery-optimisation request is made only on non-store builds on API 23 or
            // later, when PLSystemAPI is not available and the device is interactive. The intent
            // needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context.
            if(!PLSystemAPI.isAvailable()
                    && PLSystemAPI.isInteractive()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if(powerManager != null) {
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        if (PLSystemAPI.isInteractive()) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + packageName));
                            getApplicationContext().startActivity(intent);
                        }
                    }
                }
            }

        }


        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLUpdateStatusFile.setUpdating(false);
            }
        }, 30000);


        ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                OTAUpdater.purge();
            }
        }, 10000);


        // When the experimental option or the unit type asks for it, the default uncaught
        // exception handler is switched off before the services below start.
        if(isUncaughtExceptionHandlerPrompt())
            ThreadEx.disableDefaultUncaughtExceptionHandler();

        PLLauncher.onStartup();

        PLMemGcService.onStartup();

        IdleService.onStartup();

        PLDpmsService.onStartup();

        PLRemoteControlService.onStartup();

        NTPService.onStartup();

        PLAnalyticsService.onStartup();

        PLResumeService.onStartup();

        PLRestartCounter.save();


        NetDisablerService.start();

        TemperatureListener.getInstance().start();

        PLWebCacheClearIntervalService.getInstance().start();



        reloadSoftKeyboard();
        reloadOrientation();
        reloadRemoteControl();

        FileEx.clearTrash(PLStorage.getFolder(PLStorageFolderConstants.TRASH));

        PLUpdateJob.migrateConfig();

        ApplicationEx.getInstance().onSdcardReady();
        // Debug builds add a 2-minute DPMS state, the same call used elsewhere to keep the screen
        // active.
        if(BuildConfigEx.isDebug()) {
            PLDpmsService.getInstance().add(false, 120000);
        }
        Log.d(TAG, "onStartUpSdCard.3");
    }


    /**
     * Entry of the chain onStartUp1, onStartUp2, onStartUp3; onStartUpSdCard is posted at the end
     * of onStartUp3.
     */
    private void onStartUp() {
        onStartUp1();
    }

    /**
     * Writes a kernel wake lock name through a shell on a background thread and ignores any
     * failure. PLTimerWatchDog starts on the UI thread only after that attempt has finished.
     */
    private void onStartUp1() {
        Log.d(TAG, "onStartUp.1");


        WebViewEx.getDesktopUserAgent();

        if(isHealthStatusRequired()) {
            openIntro();
        }


        ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", String.format("echo '%s' > /sys/power/wake_lock", "PelnoRoMediaUnit")});
                    process.waitFor();
                    process.destroy();
                } catch (Exception e) {
                    //do nothing
                }

                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        PLTimerWatchDog.onStartup();
                    }
                });
            }
        });


        if(UnitTypeConstants.isIIYama(UnitTypeConstants.getUnitTypeFromSystem())) {
            onStartUp2();
        } else {
            onStartUp2();
        }
    }


    /**
     * Reloads the system config and properties, then starts the ANR listener with a 30 s timeout
     * before continuing to onStartUp3. Units listed in isAnrListenerRequired, or data with the
     * experimental anr option, reboot on ANR; all others only reload. onRequestPermissionsResult
     * also calls it when the storage permission is granted during a permission request.
     */
    private void onStartUp2() {

        Log.d(TAG, "ActivityMain::onStartUp2.1");

        PLSystemAPI.reloadOriginalConfig();
        PLSystemAPI.savePreferredSettings();
        PLSystemAPI.reloadProperties();


        if(isAnrListenerRequired()) {
            AnrListener anrListener = AnrListener.getInstance();
            anrListener.timeout = ANR_LISTENER_TIMEOUT;
            anrListener.OnAnrListeners.add((OnAnrListener) listener -> PLSystemAPI.reboot("anr"));
            anrListener.start();
        } else {
            AnrListener anrListener = AnrListener.getInstance();
            anrListener.timeout = ANR_LISTENER_TIMEOUT;
            anrListener.OnAnrListeners.add((OnAnrListener) listener -> PLSystemAPI.reload("anr"));
            anrListener.start();
        }
        onStartUp3();
    }

    /**
     * Only the three unit types listed take a custom boot animation.
     */
    private static boolean isCustomBootAnimationSupported() {
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case PUSCO_WALL_RK3399_BOX:
            case PUSCO_FLOOR_RK3399_BOX:
                return true;
            case PPHD_511:
                return true;
            default:
                return false;
        }
    }
    /**
     * Stages a boot animation for the given value so a shell script can install it on the next
     * boot, and returns true only when every step succeeded. The value is written to
     * bootanimation.dat before the later checks, so a staging that stops early still records it.
     * Any exception yields false.
     */
    public static boolean reloadBootAnimation(int value, boolean force) {

        try {
            if(!isCustomBootAnimationSupported())
                return false;

            File stateFile = PLStorage.getFile(PLStorageFolderConstants.INTERNAL_DATA, "bootanimation.dat");
            // Example: with 2 stored and a call with value 2 and force false, readInt returns 2
            // and the method returns false without touching files. With force true it rewrites 2
            // and carries on.
            if(!force) {
                if(stateFile.exists()) {
                    if(FileEx.readInt(stateFile) == value) {
                        return false;
                    }
                }
            }
            // A failed write of the state value ends the method before anything is staged.
            if(!FileEx.writeInt(stateFile, value)) {
                return false;
            }

            if(!PLStorage.getFolder(PLStorageFolderConstants.SCRIPTS).exists())
                return false;

            File bootAnimation = new File("/system/media/bootanimation.zip");
            File res = PLResources.getBootAnimation(value);
            if(!res.exists())
                return false;

            File stagedBootAnimation = PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_DATA, "bootanimation.zip");

            // The staged copy is deleted first; if it still exists afterwards it cannot be
            // replaced, so the method stops.
            FileEx.deleteFile(stagedBootAnimation);
            if(stagedBootAnimation.exists())
                return false;

            if(!FileEx.copyFile(res, stagedBootAnimation))
                return false;

            FileEx.setGlobalPermission(stagedBootAnimation);

            // Only units of that type get the install script; on others the animation stays staged
            // and false is returned.
            if(!UnitTypeConstants.isPusco(UnitTypeConstants.getUnitType()))
                return false;

            File sh = PLStorage.getFile(PLStorageFolderConstants.SCRIPTS_STATIC, "bootanimation.sh");

            // SOURCE_FILE, TARGET_FILE and SCRIPT_FILE in the asset script template are replaced
            // with absolute paths before the script is written.
            Map<String, String> env = new HashMap<>();
            env.put("SOURCE_FILE", stagedBootAnimation.getAbsolutePath());
            env.put("TARGET_FILE", bootAnimation.getAbsolutePath());
            env.put("SCRIPT_FILE", sh.getAbsolutePath());
            if (!FileEx.writeString(sh, StringEx.replaceVariables(AssetsEx.getString("bootanimation.sh"), env)))
                return false;

            FileEx.setGlobalPermission(sh);

            Log.d(ActivityMain.class.getName(), String.format("Changing boot animation on next boot (%s)", res.getAbsolutePath()));

            // On API 26 and later the script, the staged file and its folder also get all POSIX
            // permissions; failures here are ignored and do not change the result.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Files.setPosixFilePermissions(sh.toPath(), EnumSet.allOf(PosixFilePermission.class));
                    Files.setPosixFilePermissions(stagedBootAnimation.toPath(), EnumSet.allOf(PosixFilePermission.class));
                    Files.setPosixFilePermissions(stagedBootAnimation.getParentFile().toPath(), EnumSet.allOf(PosixFilePermission.class));
                } catch(Exception ex) {
                    //do nothing
                }
            }

            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Lets the window show over the lock screen and dismiss the keyguard, and posts
     * onStartUpSdCard with zero delay so it runs after this method returns. It starts the command,
     * report, debug, CPU governor and memory watchdog services and opens the health status view.
     * quick is true when the health status is not required, so the player follows after the
     * minimum delay. Pending installs are purged after 30 minutes.
     */
    private void onStartUp3() {
        Log.d(TAG, "ActivityMain::onStartUp3.1");


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        ThreadEx.runOnUIThread(this::onStartUpSdCard, 0);

        Log.d(TAG, "ActivityMain::onStartUp3.2");
        PLCommandService.start();
        PLReportService.start();
        PLDebugService.onStartup();
        CpuGovernorService.onStartup();
        MemoryAllocWatchDogService.start();
        TransitionAnimation.prepare();
        openStartup(!isHealthStatusRequired());
        ThreadEx.runOnUIThread(PendingInstall::purge, 30 * 60 * 1000);
        Log.d(TAG, "ActivityMain::onStartUp3.3");
    }


    private void openIntro() {
        Log.d(TAG, "OpenIntro");
    }

    private void openStartup(boolean quick) {
        openHealthStatusView(quick);
    }


    /**
     * Runs on a background thread from onCreate. It skips one unit type, external units and store
     * builds. Otherwise ADB is enabled when the experimental adb or debug option or the local
     * config asks for it, and disabled in every other case.
     */
    private void reloadADB() {
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.BENQ)
            return;

        if(PackageManagerEx.isStoreVersion())
            return;

        if(UnitTypeConstants.isExternal(UnitTypeConstants.getUnitType()))
            return;

        if(PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("adb"))
            PLSystemAPI.enableADB();
        else if(PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("debug"))
            PLSystemAPI.enableADB();
        else if(PLConfig.isAdbEnabled())
            PLSystemAPI.enableADB();
        else
            PLSystemAPI.disableADB();
    }


    /**
     * Created on first use at full size in layer 2; its settings button opens the network manager.
     * hideAccessoryViews recycles and detaches it and nulls the field, so the next call builds a
     * fresh view.
     */
    private HealthStatusView getHealthStatusView() {
        if(vwHealthStatus == null) {
            vwHealthStatus = new HealthStatusView(this);
            vwHealthStatus.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vwHealthStatus.setOnSettingsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNetworkManager();
                }
            });
            getActivityContainer(vwHealthStatus).addView(vwHealthStatus);
        }
        return vwHealthStatus;
    }


    /**
     * Returns null when the network manager is not available by config. Each visibility change
     * posts reloadVisibility 1 s later, so vwScreen is hidden or shown to match.
     */
    private NetworkView getNetworkView() {
        if(vwNetwork == null && PLConfig.isNetworkManagerAvailable()) {
            vwNetwork = new NetworkView(this);
            vwNetwork.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vwNetwork.OnVisibilityChangeListeners.add((OnVisibilityChangeListener) (oldVisibility, newVisibility) ->
                    ThreadEx.runOnUIThread(reloadVisibility, 1000));
            getActivityContainer(vwNetwork).addView(vwNetwork);
        }
        return vwNetwork;
    }

    /**
     * Built lazily in layer 3; hideAccessoryView detaches it and nulls the field, so it is
     * recreated when an activation code is shown again.
     */
    private ActivationView getActivationView() {
        if(vwActivation == null) {
            vwActivation = new ActivationView(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            getActivityContainer(vwActivation).addView(vwActivation, layoutParams);
        }
        return vwActivation;
    }

    /**
     * Built lazily in layer 4 and kept for the activity's lifetime; hiding it only sets it to
     * GONE.
     */
    private PLLogView getLogView() {
        if(vwLog == null) {
            vwLog = new PLLogView(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            getActivityContainer(vwLog).addView(vwLog, layoutParams);
        }
        return vwLog;
    }

    /**
     * getNetworkView may return null, so the field is checked after the call before the view is
     * shown.
     */
    public void openNetworkManager() {
        Log.d(TAG, "Opening network manager");
        getNetworkView();
        if(vwNetwork != null) {
            vwNetwork.setVisibility(View.VISIBLE);
            reloadVisibility();
        }
    }
    /**
     * The first call creates and opens the view; later calls toggle it.
     */
    public void toggleNetworkManager() {
        if(vwNetwork == null) {
            openNetworkManager();
            return;
        }
        vwNetwork.toggleVisibility();
        reloadVisibility();
    }

    /**
     * Shows the activation code and keeps the screen on for up to 30 minutes through one DPMS
     * state, added only if none is held. A pending delayed hide of the activation view is
     * cancelled.
     */
    private void showAccessoryView(ActivationView vwActivation, PLActivationCode activationCode) {
        if(vwActivation == null)
            return;
        if(activationDpmsState == null) {
            activationDpmsState = PLDpmsService.getInstance().add(false, 30 * 60 * 1000L);
        }
        vwActivation.setObject(activationCode);
        vwActivation.setVisibility(View.VISIBLE);
        if(vwActivation == ActivityMain.this.vwActivation) {
            ThreadEx.removeCallbacks(hideActivationAccessoryView);
        }
    }
    private void hideAccessoryView(PLLogView vwView) {
        if(vwView == null)
            return;
        vwView.setVisibility(View.GONE);
    }
    /**
     * Cancels the pending hide and releases the DPMS state from showAccessoryView. It then
     * detaches the activation view and clears the field, so getActivationView builds a new one
     * next time.
     */
    private void hideAccessoryView(ActivationView vwView) {
        if(vwView == null)
            return;
        ThreadEx.removeCallbacks(hideActivationAccessoryView);
        if(activationDpmsState != null) {
            PLDpmsService.getInstance().remove(activationDpmsState);
            activationDpmsState = null;
        }
        vwActivation.setVisibility(View.GONE);
        ((ViewGroup)vwActivation.getParent()).removeView(vwActivation);
        vwActivation = null;
    }
    /**
     * Cancels any delayed run of itself first. The log view is only hidden, and the activation
     * view is removed only when its code is no longer valid. The health status view is cleared,
     * recycled and detached; failures are printed, but the field is still set to null.
     */
    private void hideAccessoryViews() {
        ThreadEx.removeCallbacks(hideAccessoryViews);
        if(vwLog != null) {
            hideAccessoryView(vwLog);
        }

        if(vwActivation != null && !PLActivationCode.isValid(vwActivation.getObject()))
            hideAccessoryView(vwActivation);

        if(vwHealthStatus != null) {
            vwHealthStatus.setVisibility(View.GONE);
            try {
                vwHealthStatus.setObject(null);
                vwHealthStatus.setOnSettingsClickListener(null);
                vwHealthStatus.recycle();
                ((ViewGroup)vwHealthStatus.getParent()).removeView(vwHealthStatus);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            vwHealthStatus = null;
        }
    }

    private void openPlayer2() {
        openPlayer2(false);
    }
    /**
     * Switches from health status to playback. It marks the health status to resume on the next
     * boot, registers the sync listener and reloads screen and timezone through reloadData. It
     * then restarts syncing, records the start time, starts the logs and the reload and trigger
     * services, and sets the screen to RUNNING. Accessory views are hidden after 0 ms when quick,
     * otherwise after 1000 ms.
     */
    private void openPlayer2(boolean quick) {
        HealthStatusView.resumeOnNextBoot();
        isPlayerPending = false;
        reloadData();

        PLSyncService.restart();

        ApplicationEx.getInstance().started = new NTPDate();

        PLTrackingLog.getInstance(PLTrackingLog.class).onStartup();
        PLPlayLog.getInstance(PLPlayLog.class).onStartup();
        PLNetLog.getInstance(PLNetLog.class).onStartup();
        ReloadService.onStartup();

        Log.d(TAG, "Set playback state to running");
        vwScreen.setPlaybackState(PLPlaybackState.RUNNING);

        PLTriggerService.onStartup();

        ThreadEx.runOnUIThread(hideAccessoryViews, getInitialDelay(quick));
    }

    private void openHealthStatusView() {
        openHealthStatusView(false);
    }
    /**
     * Starts one health check; a second call while healthObject is set does nothing. The status
     * listener refreshes gadgets and shows or hides the activation view from the sync status. When
     * the check is no longer busy, data is reloaded. After 100 ms the screen restores any catch-up
     * snapshot and shows LOADING, and the player opens after a further delay.
     */
    private void openHealthStatusView(boolean quick) {
        if(healthObject != null)
            return;

        hideAccessoryViews();
        final Date started = new Date();

        healthObject = new Health();

        Log.d(TAG, "Health status quick = " + quick);

        healthObject.OnStatusChangedListenersOnUI.add(new OnStatusChangedListener<Health>() {
            @Override
            public void onStatusChanged(Health sender) {
                if(sender.sync != null && sender.sync.data != null) {

                    if(vwGadgets != null) {
                        vwGadgets.setObject(PLResponse.getInstance());
                    }


                    if (sender.sync.data.status != null)
                    switch (sender.sync.data.status) {
                        case ERR_DOES_NOT_EXIST:
                            hideAccessoryView(vwActivation);
                            break;
                        case ERR_AUTH_LOGIN:
                            if(PLActivationCode.isValid(PLActivationCode.getInstance())) {
                                showAccessoryView(getActivationView(), PLActivationCode.getInstance());
                            } else {
                                hideAccessoryView(vwActivation);
                            }
                            vwScreen.setObject(sender.sync.data);
                            break;
                    }

                }
            }
        });
        healthObject.OnBusyListenersOnUI.add(new OnReadyListener<Health>() {
            @Override
            public void onReady(Health sender) {
                if(sender.isRestarting()) {
                    Log.d(TAG, "Health status is restarting");
                    return;
                }


                reloadData();
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {

                        if(sender.catchupJob != null) {
                            if(PLPlaybackCatchupJob.getSnapshot() != null) {
                                vwScreen.setRunningState(PLPlaybackCatchupJob.getSnapshot());
                            }
                        }

                        vwScreen.setPlaybackState(PLPlaybackState.LOADING);


                        // Example with resources MinimumDelay 1000 and MinimumDuration 5000: a
                        // check that took 3000 ms waits max(1000, 2000) = 2000 ms, and one that
                        // took 6000 ms waits max(1000, -1000) = 1000 ms. A quick check always
                        // waits MinimumDelay.
                        int duration;
                        if(quick) {
                            duration = getResources().getInteger(R.integer.HealthStatusMinimumDelay);
                        } else {
                            duration = (int)Math.max(getResources().getInteger(R.integer.HealthStatusMinimumDelay),
                                getResources().getInteger(R.integer.HealthStatusMinimumDuration) - Math.max(0, (new Date().getTime() - started.getTime())));
                        }

                        Log.d(TAG, "Delaying health status for " + duration + " ms (quick=" + quick + ")");
                        ThreadEx.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing healthObject first lets a later sync change open a new
                                // health check when active data goes missing.
                                healthObject = null;
                                openPlayer2(quick);
                                new PLReportJob().go();
                            }
                        }, duration);
                    }
                }, 100);
            }
        });
        HealthStatusView vwHealth = getHealthStatusView();
        if(vwHealth != null) {
            vwHealth.setObject(healthObject);
            vwHealth.setVisibility(View.VISIBLE);
        }
        healthObject.go();
    }


    /**
     * savedOrientation holds the last persisted orientation code (-1 until set) and lets
     * setRequestedOrientation(int) skip repeats; lastRequestedOrientation holds the latest code
     * passed to the two-argument overload.
     */
    public static int savedOrientation = -1;
    public static int lastRequestedOrientation = -1;


    private boolean isAnrFallbackRequired() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The experimental anr option forces true; otherwise only the listed unit types are true, and
     * onStartUp2 then reboots on ANR instead of reloading.
     */
    private boolean isAnrListenerRequired() {
        if(PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("anr")) {
            return true;
        }
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case VIEWSONIC:
            case PHILIPS_4151T:
            case PHILIPS_4150D:
            case PHILIPS_3050Q:
            case PHILIPS_4551T:
            case PHILIPS_4650D:
            case OMNIPLAY_RK3288_22:
            case PHILIPS_3351T:
            case PHILIPS_5051T:
            case RK3399_BOX:
            case PUSCO_FLOOR_RK3399_BOX:
            case PUSCO_WALL_RK3399_BOX:
            case AOPEN_3399C:
                return true;
        }
        return false;
    }

    /**
     * Flushes tracking and pending async writes before teardown and stops the ping receiver, so a
     * new instance's onResume starts its own.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Activity::onDestroy!");
        PLTrackingLog.onAppStop();
        AsyncWriter.flushAll();


        if(pingReceiver != null) {
            pingReceiver.stop();
            pingReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * isPaused is set after super.onPause and reaches vwScreen only through the 100 ms debounce,
     * not at once.
     */
    @Override
    public void onPause() {
        NetworkMonitorReceiver.stop();
        Log.d(TAG, "Activity::onPause!");
        PLTrackingLog.onAppPause();

        super.onPause();
        isPaused = true;
        reloadPauseResumePending();
    }
    /**
     * Passes the state to vwScreen only when it differs from the last one passed, so repeated
     * pauses or resumes reach vwScreen once.
     */
    private void reloadPauseResume() {
        if(isPaused != isPausedActive) {
            isPausedActive = isPaused;
            if(isPaused) {
                vwScreen.onPause();
            } else {
                vwScreen.onResume();
            }
        }
    }
    /**
     * Debounces pause and resume by 100 ms. Example: onPause then onResume within 100 ms set the
     * counter to 1 and then 2. The first runnable sees 1 != 2 and returns. The second finds
     * isPaused false, equal to isPausedActive false, and does nothing, so vwScreen is never
     * paused.
     */
    private void reloadPauseResumePending() {
        final int counter = ++isPausedCounter;
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(counter != isPausedCounter)
                    return;
                reloadPauseResume();
            }
        }, 100);
    }

    /**
     * Starts the ping receiver once (not on the one unit type) and the network monitor, consumes
     * the system proxy when flagged, reapplies fullscreen and schedules the debounced resume of
     * vwScreen.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "Activity::onResume!");
        super.onResume();
        if(!UnitTypeConstants.isSony() && pingReceiver == null) {
            pingReceiver = new PingReceiver(this);
            pingReceiver.start();
        }
        NetworkMonitorReceiver.start();

        if(PLProxy.isSystemProxyConsumed())
            PLProxyConsumer.consumeSystemProxy();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DecorViewEx.enableImmersiveMode(getWindow().getDecorView());

            ActionBar actionBar = getActionBar();
            if(actionBar != null)
                actionBar.hide();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        isPaused = false;
        reloadPauseResumePending();
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowUtils.hideSystemUI(this);
        } catch(Exception ex) {
            //do nothing
        }
        PLTrackingLog.onAppResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the storage permission. A grant resumes startup through onStartUp2 only
     * while isRequestingPermissions is true, and the flag is cleared first, so a repeated result
     * does not run it twice.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    public static boolean isRequestingPermissions;
    /**
     * A denied or empty result only shows a long toast; startup is not resumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(isRequestingPermissions) {
                    isRequestingPermissions = false;
                    onStartUp2();
                }
            } else {
                Toast.makeText(ActivityMain.this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Debug builds always show the health status.
     */
    public static boolean isHealthStatusRequired() {
        if(BuildConfigEx.isDebug()) {
            return true;
        }
        return healthStatusRequired;
    }

    private boolean isHealthStatusRequiredForSystem() {
        if(_isHealthStatusRequiredForSystem == null)
            _isHealthStatusRequiredForSystem = _isHealthStatusRequiredForSystem();
        return _isHealthStatusRequiredForSystem;
    }

    /**
     * Checks in order whether this start needs the health status: uptime under 10 minutes, a clock
     * earlier than the build time, a changed app version (stored at once), a next-boot flag, or
     * the start counter. The first true case returns at once, so the later files are not touched.
     */
    private boolean _isHealthStatusRequiredForSystem() {
        if(SystemClock.elapsedRealtime() < HEALTH_STATUS_START_TIMEOUT) {
            Log.d(TAG, "isHealthStatusRequired? YES (1)");
            return true;
        }
        if(new Date().getTime() < BuildConfigEx.getBuildTime()) {
            Log.d(TAG, "isHealthStatusRequired? YES (3)");
            return true;
        }

        String ver = PackageManagerEx.getVersion();
        File fVersion = PLStorage.getFile(PLStorageFolderConstants.DATA, "healthstatus-version.dat");
        if(!StringUtils.equals(FileEx.readString(fVersion), ver)) {
            FileEx.writeString(fVersion, ver);
            Log.d(TAG, "isHealthStatusRequired? YES (4)");
            return true;
        }
        if(HealthStatusView.isEnabledOnNextBoot()) {
            Log.d(TAG, "isHealthStatusRequired? YES (5)");
            return true;
        }
        // The counter in healthstatus-counter.dat decides the last case. 0, or 5 and above,
        // returns true and resets the file to 1 after 1 s; values 1 to 4 are incremented and reset
        // to 1 after 10 minutes. Example: restarts less than 10 minutes apart see 1, 2, 3 and 4,
        // write 2 to 5 and return false, then the fifth sees 5 and returns true.
        try {
            File fCounter = PLStorage.getFile(PLStorageFolderConstants.DATA, "healthstatus-counter.dat");
            int counter = FileEx.readInt(fCounter);
            if(counter == 0 || counter >= 5) {
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        FileEx.writeInt(fCounter, 1);
                    }
                }, 1000);
                Log.d(TAG, "isHealthStatusRequired? YES (6) - counter=" + counter + ",file=" + fCounter.getAbsolutePath());
                return true;
            } else {
                FileEx.writeInt(fCounter, counter+1);
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        FileEx.writeInt(fCounter, 1);
                    }
                }, 10 * 60 * 1000);
            }
        } catch(Exception ex) {
            //do nothing
        }
        return false;
    }
    /**
     * True when the system check says so. Otherwise it is false only when the intent carries
     * HEALTHSTATUS set to false. A missing extra counts as true, and any exception, such as a null
     * intent, also ends at true.
     */
    private boolean isHealthStatusRequired(Intent intent) {
        try {
            if(isHealthStatusRequiredForSystem())
                return true;

            if(!intent.getBooleanExtra("HEALTHSTATUS", true)) {
                Log.d(TAG, "isHealthStatusRequired? NO (7)");
                return false;
            }
        } catch(Exception ex) {
            //do nothing
        }
        Log.d(TAG, "isHealthStatusRequired? YES (8)");
        return true;
    }
    /**
     * True when the experimental option asks to disable the handler or the unit type is one of the
     * four listed.
     */
    private boolean isUncaughtExceptionHandlerPrompt() {
        if (PLResponse.getExperimentalOptions(PLResponse.getInstance()).getBool("disableUncaughtExceptionHandler")) {
            return true;
        }
        UnitTypeConstants type = UnitTypeConstants.getUnitType();
        switch(type) {
            case PHILIPS_4050D:
            case PHILIPS_5055P:
            case PHILIPS_3051T:
                return true;
        }

        switch(type) {
            case PHILIPS_3050Q:
                return true;
        }
        return false;
    }


    /**
     * Used instead of window orientation on one unit type. It sizes vwActivityContainer to the
     * display size from the last response, rotates it by the angle for the code and sets the
     * pivot. Nothing changes when there is no response or no display size.
     */
    private void setRequestedOrientationAlternative(int i) {

        PLResponse response = PLResponse.getInstance(false);
        if(response == null)
            return;

        int degrees = PLOrientation.getAngle(i);
        ActivityOrientationConstants orientation = ActivityOrientationConstants.get(i);

        SizeEx screen = response.getDisplaySize();
        if(screen == null)
            return;


        getWindow().getDecorView();
        ViewGroup.LayoutParams params = vwActivityContainer.getLayoutParams();


        int w = screen.w;
        int h = screen.h;
        params.width = w;
        params.height = h;
        vwActivityContainer.setLayoutParams(params);


        vwActivityContainer.setRotation(degrees);


        float x = vwActivityContainer.getPivotX();
        float y = vwActivityContainer.getPivotY();
        float m = 0.5f;
        // Example for a 1920 x 1080 display: portrait pivots at (540, 540), reverse portrait at
        // (960, 960), and landscape at the centre (960, 540). The portrait cases swap the minimum
        // width and height.
        switch(orientation) {
            case SCREEN_ORIENTATION_PORTRAIT:
                x = h * m;
                y = x;
                vwActivityContainer.setMinimumWidth(h);
                vwActivityContainer.setMinimumHeight(w);
                break;
            case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                x = w * m;
                y = x;
                vwActivityContainer.setMinimumWidth(h);
                vwActivityContainer.setMinimumHeight(w);
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
            case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                x = w * m;
                y = h * m;
                vwActivityContainer.setMinimumWidth(w);
                vwActivityContainer.setMinimumHeight(h);
                break;
        }
        vwActivityContainer.setPivotX(x);
        vwActivityContainer.setPivotY(y);
    }
    /**
     * Requests an orientation code. Units without rotation support always get landscape at both
     * the system API and the activity. With persist, savedOrientation, PLOrientation and a forced
     * boot animation are set on the file write executor, so savedOrientation changes after this
     * returns. Two box families also get the display size pushed with 240, landscape-adjusted when
     * rotation is unsupported. Last, the view is rotated in software when the system cannot rotate
     * to the angle, and reset to 0 otherwise.
     */
    public void setRequestedOrientation(int i, boolean persist) {

        lastRequestedOrientation = i;
        if(UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.OMNIPLAY_RK3288_22) {
            setRequestedOrientationAlternative(i);
            return;
        }

        if(!PLOrientation.isRotationSupported()) {
            PLSystemAPI.setScreenOrientation(ActivityOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE, persist);
            super.setRequestedOrientation(ActivityOrientationConstants.SCREEN_ORIENTATION_LANDSCAPE.getCode());
        } else {
            PLSystemAPI.setScreenOrientation(ActivityOrientationConstants.get(i), persist);
            super.setRequestedOrientation(PLOrientation.getRequestOrientation(i).getCode());
        }


        if(persist) {
            FileEx.getWriteExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    savedOrientation = i;
                    PLOrientation.set(i);
                    reloadBootAnimation(i, true);
                }
            });
        }

        if(UnitTypeConstants.isRk3288Box() || UnitTypeConstants.isA7Box()) {


            try {
                PLResponse lastResponse = PLResponse.getInstance(false);
                if(lastResponse != null) {
                    SizeEx size = lastResponse.getDisplaySize();
                    if(!PLOrientation.isRotationSupported()) {
                        size = SizeEx.getLandscape(size);
                    }
                    if(size != null) {
                        Log.d(TAG, "ddd3, display size = " + size.w + " x " + size.h);
                        PLSystemAPI.setDisplaySize(size, 240);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        int degrees = PLOrientation.getAngle(i);
        if(!PLOrientation.isRotationAngleSupported(degrees)) {

            if(vwActivityDecorView != null) {
                vwActivityDecorView.setAngle(degrees);
            } else {
                vwActivityContainer.setRotation(degrees);
            }

        } else {
            if(vwActivityDecorView != null) {
                vwActivityDecorView.setAngle(0);
            } else {
                vwActivityContainer.setRotation(0);
            }

        }

    }

    @Override
    public void setRequestedOrientation(int i) {
        // -1 and the code already saved are ignored; other codes are applied without persisting.
        if(i == -1)
            return;
        if(ActivityMain.savedOrientation == i)
            return;
        setRequestedOrientation(i, false);
    }

    /**
     * Wall units of two types default to reverse portrait; all others default to unspecified.
     */
    private ActivityOrientationConstants getDefaultOrientation() {

        switch(UnitTypeConstants.getUnitType()) {
            case PUSCO_WALL_RK3399_BOX:
            case PUSCO_WALL:
                return ActivityOrientationConstants.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }

        return ActivityOrientationConstants.SCREEN_ORIENTATION_UNSPECIFIED;
    }
    /**
     * With sync data, the response orientation is applied and persisted. Without it, the code
     * stored by PLOrientation is applied without persisting. In both cases -1 falls back to
     * getDefaultOrientation, and the request is skipped if the result is still -1.
     */
    public void reloadOrientation() {
        Log.d(TAG, "reloadOrientation.1");
        PLResponse response = ApplicationEx.getInstance().getData();
        if(response != null) {

            Log.d(TAG, "reloadOrientation.2");
            int orientation = response.getOrientation(-1);

            Log.d(TAG, "reloadOrientation.3 = " + orientation);

            if(orientation == -1) {
                orientation = getDefaultOrientation().getCode();
            }
            if(orientation != -1) {
                ActivityMain.this.setRequestedOrientation(orientation, true);
            }
        } else {
            Log.d(TAG, "reloadOrientation.4");
            int orientation = PLOrientation.get();
            Log.d(TAG, "reloadOrientation.5");


            if(orientation == -1) {
                orientation = getDefaultOrientation().getCode();
            }
            if(orientation != -1) {
                ActivityMain.this.setRequestedOrientation(orientation, false);
            }
            Log.d(TAG, "reloadOrientation.6");
        }
    }

    /**
     * Unlike reloadOrientation, no default is applied, so -1 can be returned.
     */
    public int getSuggestedOrientation() {
        if(ApplicationEx.getInstance().getData() != null) {
            return ApplicationEx.getInstance().getData().getOrientation(-1);
        } else {
            return PLOrientation.get();
        }
    }

    /**
     * Registers onSyncChangeListener before the first reload so later sync changes reach the
     * screen.
     */
    private void reloadData() {
        PLSyncJob.OnChangedListenersOnUI.add(onSyncChangeListener);
        reloadScreen();
        reloadTimezone();
    }


    /**
     * One unit type takes timezone changes only through the reboot below; all others apply them at
     * once.
     */
    private boolean isTimezoneInstant() {
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case PHILIPS_4051D:
                return false;
        }
        return true;
    }
    /**
     * Applies the timezone from the current data. On the non-instant unit type, the id is compared
     * case-insensitively with timezone.dat and stored when different. A successful store counts as
     * a change and triggers a reboot after the system timezone is set, but only past 1 hour of
     * uptime. Earlier, no reboot happens, and later calls see the stored id as unchanged. A
     * TimeZoneJob runs whenever a timezone exists.
     */
    private void reloadTimezone() {

        TimeZone timezone = PLResponse.getTimeZone(ApplicationEx.getInstance().getData());
        if(timezone != null) {
            boolean isChanged = false;
            if(!isTimezoneInstant()) {
                {
                    String tzid = timezone.getID();
                    if (!StringUtils.equalsIgnoreCase(tzid, FileEx.readString(PLStorage.getFile(PLStorageFolderConstants.DATA, "timezone.dat")))) {
                        if (FileEx.writeString(PLStorage.getFile(PLStorageFolderConstants.DATA, "timezone.dat"), tzid)) {
                            isChanged = true;
                        }
                    }
                }
            }


            PLSystemAPI.setSystemTimezone(timezone, true);

            if(isChanged) {
                if(SystemClock.elapsedRealtime() > 60*60*1000) {
                    PLSystemAPI.reboot("Changed timezone");
                }
            }
            new TimeZoneJob().go();
        }
    }


    /**
     * Pushes the last saved sync data to screen and gadgets, schedules reloadVisibility after 1 s
     * and refreshes the debug view when shown. Orientation and remote control are reloaded only
     * once the container is visible, which leaves the first application to the delayed step in
     * onCreate.
     */
    private void reloadScreen() {
        vwScreen.setObject(PLSyncJob.getLastSavedData(), true);
        vwGadgets.setObject(PLSyncJob.getLastSavedData(), true);
        ThreadEx.runOnUIThread(reloadVisibility, 1000);

        if(vwDebug != null && vwDebug.getVisibility() == View.VISIBLE) {
            vwDebug.reloadData();
        }
        if(vwActivityContainer.getVisibility() == View.VISIBLE) {
            reloadOrientation();
            reloadRemoteControl();
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling in priority order: ignored on one unit type, then closing the log view,
        // then letting the network view consume it or hiding it. While the health view waits for
        // the network, it sets Health.isNetIgnored. super.onBackPressed is never called, so back
        // never closes the activity.
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.VOXICON) {
            return;
        }

        if(vwLog != null && vwLog.getVisibility() == View.VISIBLE) {
            hideAccessoryView(vwLog);
            return;
        }
        if(vwNetwork != null && vwNetwork.getVisibility() == View.VISIBLE) {
            if(vwNetwork.onBackPressed())
                return;
            vwNetwork.setVisibility(View.GONE);
            reloadVisibility();
            return;
        }
        if(vwHealthStatus != null) {
            if(vwHealthStatus.isPendingNetwork) {
                Health.isNetIgnored = true;
                return;
            }
        }
    }


    @Override
    public void finish() {
        overridePendingTransition(0,0);
        super.finish();
    }

    private boolean isKeyDpad(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent event");
        // Each touch release keeps the screen active for 10 minutes through a DPMS state added on
        // the UI thread; the event still goes to the parent.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            Log.d(TAG, "Activating screen for 10 minutes due to touch event");
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    PLDpmsService.getInstance().add(false, 10 * 60 * 1000);
                }
            });
        }
        Log.d(TAG, "Pass thru touch event to parent");
        return super.onTouchEvent(event);
    }

    /**
     * Key handling called from dispatchKeyEvent. Custom listeners come first (skipped while the
     * network manager is open), then the menu shortcut on two unit types, then key-down actions,
     * then the network and log views. The final return claims F2, F6, INFO, GUIDE and PROG_BLUE
     * even when nothing handled them, so those keys never reach the parent.
     */
    public boolean onKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP) {
            Log.d(TAG, "Activating screen for 10 minutes due to key event");
            ThreadEx.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    PLDpmsService.getInstance().add(false, 10 * 60 * 1000);
                }
            });
        }


        if(!isNetworkManagerOpen()) {
            if(OnKeyEventListeners.onKeyEvent(event)) {
                Log.d(TAG, "onKeyEvent: true");
                vwScreen.setEnabled(false);
                return true;
            }
            Log.d(TAG, "onKeyEvent: false");
        }
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_3051T || UnitTypeConstants.getUnitType() == UnitTypeConstants.YAN_101) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // six quick presses of the menu button open the Android settings
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A gap over 1000 ms restarts the count. Example: presses at 0, 400, 900,
                    // 1500, 2000 and 2600 ms are each within 1 s of the one before, so the sixth
                    // opens settings; after a 1200 ms pause the count restarts at 1.
                    if(lastMenuButtonClick == null || (new Date().getTime() - lastMenuButtonClick.getTime()) > 1000) {
                        menuButtonClicks = 0;
                    }
                    lastMenuButtonClick = new Date();
                    menuButtonClicks++;
                    if(menuButtonClicks >= 6) {
                        menuButtonClicks = 0;
                        startAndroidSettingsActivity();
                    }
                }
                // Down and up of the menu key are both consumed on these units, so it never
                // reaches the handlers below.
                return true;
            }
        }

        int keyCode = event.getKeyCode();


        // keyCode may be remapped below, so later checks, including the final return, use the
        // remapped value rather than event.getKeyCode().
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(BuildConfigEx.isDebug()) {
                if(testing != null) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                            testing += "0";
                            break;
                        case KeyEvent.KEYCODE_1:
                            testing += "1";
                            break;
                        case KeyEvent.KEYCODE_2:
                            testing += "2";
                            break;
                        case KeyEvent.KEYCODE_3:
                            testing += "3";
                            break;
                        case KeyEvent.KEYCODE_4:
                            testing += "4";
                            break;
                        case KeyEvent.KEYCODE_5:
                            testing += "5";
                            break;
                        case KeyEvent.KEYCODE_6:
                            testing += "6";
                            break;
                        case KeyEvent.KEYCODE_7:
                            testing += "7";
                            break;
                        case KeyEvent.KEYCODE_8:
                            testing += "8";
                            break;
                        case KeyEvent.KEYCODE_9:
                            testing += "9";
                            break;
                    }
                    Log.d(TAG, "Testing " + testing);
                }
            }
            // emulators lack function keys, map number keys instead
            if(SysUtils.isEmulator()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_2:
                        keyCode = KeyEvent.KEYCODE_F2;
                        break;
                    case KeyEvent.KEYCODE_6:
                        keyCode = KeyEvent.KEYCODE_F6;
                        break;
                }
            }

            // On that unit type the back key also turns the backlight off and then acts as F6,
            // which toggles the log view.
            if(UnitTypeConstants.getUnitType() == UnitTypeConstants.VOXICON) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    PLSystemAPI.setBacklight(false);
                    keyCode = KeyEvent.KEYCODE_F6;
                }
            }
            switch(keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                    onBackPressed();
                    return true;

                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_BLUE:
                case KeyEvent.KEYCODE_F6: {
                    final int toggleKeyCode = keyCode;
                    // Posted with a 1 ms delay so the toggle runs after key dispatch; the key is
                    // passed along for the blue-button double-press rule.
                    ThreadEx.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Toggling log browser");
                            PLLog.d("Toggling log browser");
                            toggleLogView(toggleKeyCode);
                        }
                    }, 1);
                    return true;
                }

                case KeyEvent.KEYCODE_F1:
                    return true;

                case KeyEvent.KEYCODE_F2:
                    // F2 opens the network manager when it is available; otherwise it opens
                    // Android settings, but only when the current activity is an ActivityMain.
                    if(PLConfig.isNetworkManagerAvailable()) {
                        ThreadEx.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityMain.this.openNetworkManager();
                            }
                        }, 1);
                    } else {
                        if(ApplicationEx.getCurrentActivity() instanceof ActivityMain) {
                            ((ActivityMain)ApplicationEx.getCurrentActivity()).startAndroidSettingsActivity();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_F7:
                    if(BuildConfigEx.isDebug()) {
                        testing = "";
                    }
                    break;

                // Runs the test numbered by the digits gathered since F7: 1 to 4 are network
                // tests, 5 disables networking for 60 s on a background thread, 6 and 7 activate
                // the screen for 60 s, and 8 resets the display scale. The buffer is cleared
                // afterwards whatever the number was.
                case KeyEvent.KEYCODE_F8:
                    if(BuildConfigEx.isDebug()) {
                        if(testing != null) {
                            switch(IntegerEx.valueOf(testing)) {
                                case 1:
                                    new EthernetStaticIpTest().go();
                                    break;
                                case 2:
                                    new EthernetDhcpTest().go();
                                    break;
                                case 3:
                                    new WifiStaticIpTest().go();
                                    break;
                                case 4:
                                    new WifiDhcpTest().go();
                                    break;
                                case 5:
                                    ThreadEx.runOnBackgroundThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NetDisablerService.disable(60000);
                                        }
                                    });
                                    break;
                                case 6:
                                case 7:
                                    Log.d(TAG, "Activating screen for 10 minutes due to touch event");
                                    PLDpmsService.getInstance().add(false, 60000);
                                    break;
                                case 8:
                                    PLSystemAPI.resetDisplayScale();
                                    break;
                            }
                            testing = null;
                        }
                    }
                    break;
            }
        }


        // Keys not consumed above still go to the visible network view first, then to the visible
        // log view.
        if(vwNetwork != null && vwNetwork.getVisibility() == View.VISIBLE) {
            if(vwNetwork.dispatchKeyEvent2(event)) {
                Log.d(TAG, "Consumed by network manager");
                return true;
            }
        }

        if(vwLog != null && vwLog.getVisibility() == View.VISIBLE) {
            if(vwLog.dispatchKeyEvent2(event)) {
                Log.d(TAG, "Consumed by log manager");
                return true;
            }
        }

        return (keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F6 || keyCode == KeyEvent.KEYCODE_INFO
                    || keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_PROG_BLUE);
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * One unit type drops BUTTON_16 and another drops BACK; ignored keys skip both the DPMS
     * extension and onKeyEvent and go straight to the parent.
     */
    private boolean isKeyEventIgnored(KeyEvent event) {
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.VOXICON) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_16)
                return true;
        }
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
            case OMNIPLAY_RK3399_28:
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    return true;
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent event");
        if(!isKeyEventIgnored(event)) {
            Log.d(TAG, "KeyEventIsIgnored = false");
            // Every key event that is not ignored, down and up alike, adds a 10-minute DPMS state
            // before onKeyEvent runs.
            PLDpmsService.getInstance().add(false, 10 * 60 * 1000);

            if(onKeyEvent(event)) {
                return true;
            }
        }
        Log.d(TAG, "Pass thru dispatchKeyEvent to parent");
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only one manual sync runs at a time: the flag blocks new requests until 10 s after the job
     * reports it is no longer busy. Calls made while blocked are dropped, not queued.
     */
    private void onManualSyncRequest() {
        if(manualSyncRequestDisabled)
            return;

        manualSyncRequestDisabled = true;
        Log.d(TAG, "Manual sync begin");
        PLManualSyncJob job = new PLManualSyncJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<PLManualSyncJob>() {
            @Override
            public void onReady(PLManualSyncJob sender) {
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Manual sync end");
                        manualSyncRequestDisabled = false;
                    }
                }, LAST_MANUAL_SYNC_REQUEST_TIMEOUT);
            }
        });
        job.go();
    }


    /**
     * Unit types on which the blue button has another use; there, toggleLogView needs a second
     * press.
     */
    private boolean isBlueButtonOverriden() {
        if(UnitTypeConstants.isBenQ(UnitTypeConstants.getUnitType())) {
            return true;
        }
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_3651T) {
            return true;
        }
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_4650D) {
            return true;
        }
        if(UnitTypeConstants.getUnitType() == UnitTypeConstants.PHILIPS_3650Q) {
            return true;
        }
        return false;
    }
    /**
     * Creates the log view if needed. Example on such a unit: the first blue press makes the
     * counter 1 and returns, and the second makes it 2, toggles and resets it to 0. Other keys
     * toggle at once and reset it too. Opening the log view also starts a manual sync and flushes
     * the web cache asynchronously.
     */
    public void toggleLogView(int keyCode) {
        getLogView();
        toggleLogViewCounter++;

        // on devices that use the blue button themselves, it has to be pressed twice
        if(keyCode == KeyEvent.KEYCODE_PROG_BLUE && isBlueButtonOverriden()) {
            if(toggleLogViewCounter != 2)
                return;
        }

        toggleLogViewCounter = 0;
        vwLog.toggleVisibility();
        if(vwLog.getVisibility() == View.VISIBLE) {
            onManualSyncRequest();
            if(WebCache.getInstance() != null) {
                WebCache.getInstance().flushAsync();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each launch of another activity through this method first calls PLSystemAPI.sendPong
        // with 15 minutes (900000 ms).
        PLSystemAPI.sendPong(15 * 60 * 1000L);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens system settings as a new task, brought to the front without animation, and keeps
     * isAndroidSettingsOpening true for 1 s.
     */
    public void startAndroidSettingsActivity() {

        isAndroidSettingsOpening = true;

        Intent settingsActivity = new Intent("android.settings.SETTINGS");
        settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(settingsActivity, REQUEST_ANDROID_SETTINGS);
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                isAndroidSettingsOpening = false;
            }
        }, 1000);
    }


    /**
     * One Runnable instance, posted with a 1 s delay from the network view listener and
     * reloadScreen.
     */
    private final Runnable reloadVisibility = this::reloadVisibility;
    /**
     * A visible network view hides vwScreen and is brought to the front; otherwise vwScreen is
     * shown. vwScreen is enabled, clickable and focusable only while visible, so it takes no input
     * behind the network manager.
     */
    private void reloadVisibility() {
        Log.d(TAG, "reloadVisibility");


        if(vwNetwork != null && vwNetwork.getVisibility() == View.VISIBLE) {

            vwScreen.setVisibility(View.GONE);
            vwNetwork.bringToFront();
        } else {
            vwScreen.setVisibility(View.VISIBLE);
        }
        if(vwScreen != null) {
            vwScreen.setEnabled(vwScreen.getVisibility() == View.VISIBLE);
            vwScreen.setClickable(vwScreen.getVisibility() == View.VISIBLE);
            vwScreen.setFocusable(vwScreen.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Casts the current activity held by ApplicationEx. When that activity is not an ActivityMain
     * the cast throws ClassCastException, and null is returned as null.
     */
    public static ActivityMain getInstance() {
        return (ActivityMain)ApplicationEx.getCurrentActivity();
    }

    /**
     * Places each lazily created overlay in a layer: remote control and health status in layer 2,
     * network and activation in layer 3, log in layer 4. Any other view, or a failed lookup such
     * as a missing index, goes to vwActivityContainer.
     */
    private FrameLayout getActivityContainer(View vwCurrent) {
        try {
            if (vwCurrent instanceof PLRemoteControlView) {
                return vwActivityLayers.get(2);
            }
            if (vwCurrent instanceof HealthStatusView) {
                return vwActivityLayers.get(2);
            }
            if (vwCurrent instanceof NetworkView) {
                return vwActivityLayers.get(3);
            }
            if (vwCurrent instanceof ActivationView) {
                return vwActivityLayers.get(3);
            }
            if (vwCurrent instanceof PLLogView) {
                return vwActivityLayers.get(4);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return vwActivityContainer;
    }


    /**
     * Only on OTA-updated units, registers a FileEx listener so each new file, new folder and file
     * write is passed to PLStorageInitializer; a failure is printed and startup continues.
     */
    private void fixFileSystem() {
        try {
            if(!UnitTypeConstants.isOtaUpdated())
                return;


            FileEx.OnFileListeners.add(new OnFileListener() {
                @Override
                public void onNewFile(File file) {
                    PLStorageInitializer.initializeFile(file);
                }

                @Override
                public void onNewFolder(File file) {
                    PLStorageInitializer.initializeFolder(file);
                }

                @Override
                public void onWriteFile(File file) {
                    PLStorageInitializer.initializeFile(file);
                }
            });


        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Added hidden to layer 2, created once, and removed only by reloadRemoteControl.
     */
    private PLRemoteControlView getRemoteControlView() {
        if(vwRemoteControl == null) {
            vwRemoteControl = new PLRemoteControlView(this);
            vwRemoteControl.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            getActivityContainer(vwRemoteControl).addView(vwRemoteControl, layoutParams);
        }
        return vwRemoteControl;
    }
    /**
     * When remote control is unsupported, the view is detached and the field cleared, so a later
     * change back to supported builds a new one.
     */
    private void reloadRemoteControl() {
        if(PLRemoteControlView.isSupported()) {
            getRemoteControlView();
        } else {
            if(vwRemoteControl != null) {
                ((ViewGroup)vwRemoteControl.getParent()).removeView(vwRemoteControl);
                vwRemoteControl = null;
            }
        }
    }

    /**
     * Any failure reading the response, such as no data yet, counts as not supported.
     */
    private boolean isSoftKeyboardSupported() {
        try {
            return PLResponse.getInstance().isSoftKeyboardSupported();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Falls back to always hidden when the response cannot be read.
     */
    private int getSoftKeyboardMode() {
        try {
            return PLResponse.getInstance().getSoftKeyboardMode();
        } catch (Exception e) {
            return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        }
    }
    /**
     * Sets the window's soft input mode and mirrors support into the secure setting
     * show_ime_with_hard_keyboard (1 or 0), so the on-screen keyboard can appear with hardware
     * keys only when supported.
     */
    private void reloadSoftKeyboard() {
        try {
            if(isSoftKeyboardSupported()) {
                getWindow().setSoftInputMode(getSoftKeyboardMode());
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            PLSystemAPI.writeSecureIntSetting("show_ime_with_hard_keyboard", isSoftKeyboardSupported() ? 1 : 0);


        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    private boolean isNetworkManagerOpen() {
        return vwNetwork != null && vwNetwork.getVisibility() == View.VISIBLE;
    }


    /**
     * Reuses the dialog with this name in the last layer, or creates it there, then shows it. No
     * dialog is created when the layer list yields no last layer.
     */
    public void showDialog(String name) {
        Log.d(TAG, "Getting dialog " + name);
        DialogWebView dialog = getDialog(name);
        Log.d(TAG, "Getting dialog " + name + ", found = " + (dialog != null ? "yes" : "no"));
        if(dialog == null) {
            FrameLayout layer = ListsEx.getLast(ListsEx.filter(vwActivityLayers));
            if(layer != null) {
                dialog = new DialogWebView(this);
                dialog.setObject(name);
                layer.addView(dialog);
            }
        }
        if(dialog != null) {
            dialog.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A missing or GONE dialog is shown; INVISIBLE counts as showing, so it is hidden instead.
     */
    public void toggleDialog(String name) {
        DialogWebView dialog = getDialog(name);
        if(dialog == null || dialog.getVisibility() == View.GONE) {
            showDialog(name);
        } else {
            hideDialog(name);
        }
    }
    private void hideDialog(String name) {
        DialogWebView dialog = getDialog(name);
        if(dialog != null) {
            dialog.setVisibility(View.GONE);
        }
    }
    /**
     * Looks only at DialogWebView children of the last layer and matches names with null-aware
     * equality; the first match wins.
     */
    private DialogWebView getDialog(String name) {
        Log.d(TAG, "Showing dialog " + name);
        FrameLayout layer = ListsEx.getLast(ListsEx.filter(vwActivityLayers));
        if(layer != null) {
            for(DialogWebView dialog : ViewEx.getChildrenOfClass(layer, DialogWebView.class)) {
                if(StringUtils.equals(dialog.getObject(), name))
                    return dialog;
            }
        }
        return null;
    }


    /**
     * Delay before accessory views are hidden after the player opens: 0 ms when quick, 1000 ms
     * otherwise.
     */
    private int getInitialDelay(boolean quick) {
        if(quick) {
            return 0;
        } else {
            return 1000;
        }
    }
}
