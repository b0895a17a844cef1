/*
 * A diagnostic view that shows a live status panel for the unit above a scrollable list of log
 * entries. The panel covers network, traffic, memory, storage, CPU, temperature, FPS, sync,
 * firmware and scheduled events, and the list is filtered by log source and entry kind. Becoming
 * visible calls onResume, which registers callbacks on shared singletons, starts the monitor
 * objects and timers, and fills every label through reloadData; becoming invisible calls onStop,
 * which undoes each of those steps. Most monitor callbacks go through 1000 ms Debouncer fields,
 * and new log entries are batched through beginUpdates and endUpdates so that a burst reaches the
 * adapter as one commit. Key events reach onKeyEvent on the UI thread through dispatchKeyEvent2
 * and switch tabs, scroll, toggle the source or auto-scroll, or start maintenance actions.
 */
package com.pelnoro.media_unit.views;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.cells.PLLogEntryCell;
import com.pelnoro.media_unit.cells.PLSystemLogEntryCell;
import com.pelnoro.media_unit.controls.FrameLayoutEx;
import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLLogSourceConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.interfaces.OnLogListener;
import com.pelnoro.media_unit.interfaces.OnScreenListener;
import com.pelnoro.media_unit.interfaces.OnScreenListenerSimple;
import com.pelnoro.media_unit.layouts.FlowLayout;
import com.pelnoro.media_unit.objects.BackgroundWorker;
import com.pelnoro.media_unit.objects.CpuFreqListener;
import com.pelnoro.media_unit.objects.CpuListener;
import com.pelnoro.media_unit.objects.ExternalStorageListener;
import com.pelnoro.media_unit.objects.FpsListener;
import com.pelnoro.media_unit.objects.HddStatisticsListener;
import com.pelnoro.media_unit.objects.NetStatistics;
import com.pelnoro.media_unit.objects.NetStatisticsListener;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.NetworkStrengthListener;
import com.pelnoro.media_unit.objects.OTAUpdater;
import com.pelnoro.media_unit.objects.PLClearCache;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLDebugService;
import com.pelnoro.media_unit.objects.PLDiagnostics;
import com.pelnoro.media_unit.objects.PLLauncher;
import com.pelnoro.media_unit.objects.PLRebootService;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLSyncService;
import com.pelnoro.media_unit.objects.PLUpdateService;
import com.pelnoro.media_unit.objects.PLViewState;
import com.pelnoro.media_unit.objects.PackageListener;
import com.pelnoro.media_unit.objects.StorageListener;
import com.pelnoro.media_unit.objects.TemperatureListener;
import com.pelnoro.media_unit.objects.WebStatisticsListener;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLDpmsService;
import com.pelnoro.media_unit.utils.PLExternalStorage;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.Rebooter;
import com.pelnoro.media_unit.utils.Reloader;
import com.pelnoro.media_unit.utils.StatusListener;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.media_unit.utils.logs.PLPlayLog;
import com.pelnoro.media_unit.utils.logs.PLSystemLog;
import com.pelnoro.media_unit.utils.web.WebCache;
import com.pelnoro.network_manager.objects.NetDisablerService;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.Debouncer;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.MemoryListener;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.ObjectViewRecyclerAdapter;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.PLIniFile;
import com.pelnoro.shared.objects.PLProxy;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SetEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.SysUtils;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.UITimer;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLLogView extends FrameLayoutEx {
    //region Fields

    private static final String TAG = "PLLogView";
    /**
     * Holds the most recently constructed view, since each constructor overwrites it. The weak
     * reference lets the view be collected, and getInstance then returns null.
     */
    private static WeakReference<PLLogView> instance;
    private HddStatisticsListener hddStatisticsListener;
    private WebStatisticsListener webStatisticsListener;
    private List<Date> scheduledUpdateCheckListener;
    /**
     * Maps each entry kind to its tab label. It is built in onInflate and read by reloadKind to
     * mark the selected tab; lookups can yield null, so every reader checks for it.
     */
    private HashMap<PLLog.EntryKind, TextView> lblTabs;
    private StatusListener statusListener;
    private TextView lblStatusCpuFreq;
    private TextView lblTabNetwork;
    private TextView lblStatusRealTime;
    /**
     * Both timers are created in onResume and are cancelled and nulled in onStop. A null field
     * means the timer is not running, which is what onResume tests before creating one.
     */
    private UITimer upTimer;
    private TextView lblHddWrite;
    private TextView lblStatusScheduledUpdate;
    private ImageView imgOfflineStatus;
    private NetworkStrengthListener networkStrengthListener;
    private FlowLayout vwStatus;
    private RecyclerView lstEntries;
    private TextView lblNetworkStrength;
    private NetStatisticsListener netStatisticsListener;
    private CpuListener cpuListener;
    private TextView lblStatusCpu;
    private TextView lblAutoScrollState;
    private TextView lblStatusFreeUsb;
    private TextView lblStatusRev;
    private TextView lblStatusReboot;
    private TextView lblStatusViewChange;
    private TextView lblStatusWebCache;
    private PackageListener packageListener;
    private TextView lblStatusVersion;
    private TextView lblStatusStatus;
    private TextView lblStatusTimeZone;
    private TextView lblTabPlay;
    private TextView lblHddRead;
    private TextView lblStatusFreeHdd;
    private TemperatureListener tempListener;
    private TextView lblStatusNetRx;
    private TextView lblNetworkType;
    private UITimer playTimer;
    private TextView lblFKey11;
    private TextView lblUnitType;
    private TextView lblStatusDpms;
    private TextView lblStatusPlaytime;
    private TextView lblStatusNetTx;
    private TextView lblStatusId;
    private TextView lblAutoScroll;
    private MemoryListener memListener;
    private CpuFreqListener cpuFreqListener;
    private TextView lblStatusRealm;
    private TextView lblStatusUptime;
    private StorageListener storageListener;
    private StorageListener externalStorageListener;
    private TextView lblStatusServer;
    private TextView lblStatusWorkers;
    /**
     * Current log source. It is null until getSource first resolves it; after that, toggleSource
     * alternates it between APPLICATION and SYSTEM.
     */
    private PLLogSourceConstants source;
    private NetworkListener networkListener;
    private FpsListener fpsListener;
    private ImageView imgOnlineStatus;
    private TextView lblStatusIp;
    private TextView lblStatusFreeMem;
    private TextView lblStatusUtils;
    private TextView lblStatusSynced;
    private TextView lblStatusFirmware;
    private TextView lblStatusFps;
    private TextView lblStatusTemp;
    //endregion Fields

    //region Constructors

    public PLLogView(Context context) {
        super(context);
        // The value is set through super to bypass the override below, so no onStop runs here.
        // Starting INVISIBLE makes a later setVisibility(VISIBLE) differ from the current value,
        // so it triggers onResume.
        super.setVisibility(View.INVISIBLE);
        instance = new WeakReference<>(this);
    }

    public PLLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = new WeakReference<>(this);
    }

    public PLLogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance = new WeakReference<>(this);
    }
    //endregion Constructors

    //region Lifecycle

    @Override
    public boolean hasOverlappingRendering() {
        // Tells the framework that the content does not overlap itself, so alpha can be applied to
        // each draw without an offscreen layer.
        return false;
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);
        // The layout must be set before any findViewById below, because every label and the list
        // come from it.
        setContentView(R.layout.view_log);
        imgOnlineStatus = findViewById(R.id.imgOnlineStatus);
        imgOfflineStatus = findViewById(R.id.imgOfflineStatus);
        lblStatusWorkers = findViewById(R.id.lblStatusWorkers);
        lblStatusWebCache = findViewById(R.id.lblStatusWebCache);
        lblHddRead = findViewById(R.id.lblHddRead);
        lblHddWrite = findViewById(R.id.lblHddWrite);
        lblStatusFirmware = findViewById(R.id.lblStatusFirmware);
        lblStatusViewChange = findViewById(R.id.lblStatusViewChange);
        lblStatusRealTime = findViewById(R.id.lblStatusRealTime);
        lblStatusScheduledUpdate = findViewById(R.id.lblStatusScheduledUpdate);
        vwStatus = findViewById(R.id.vwStatus);
        lblFKey11 = findViewById(R.id.lblFKey11);
        lblStatusVersion = findViewById(R.id.lblStatusVersion);
        lblStatusRev = findViewById(R.id.lblStatusRev);
        lblStatusIp = findViewById(R.id.lblStatusIp);
        lblStatusId = findViewById(R.id.lblStatusId);
        lblStatusFps = findViewById(R.id.lblStatusFps);
        lblStatusUptime = findViewById(R.id.lblStatusUptime);
        lblStatusPlaytime = findViewById(R.id.lblStatusPlaytime);
        lblStatusFreeMem = findViewById(R.id.lblStatusFreeMem);
        lblStatusFreeHdd = findViewById(R.id.lblStatusFreeHdd);
        lblStatusFreeUsb = findViewById(R.id.lblStatusFreeUsb);
        lblStatusCpu = findViewById(R.id.lblStatusCpu);
        lblStatusCpuFreq = findViewById(R.id.lblStatusCpuFreq);
        lblStatusReboot = findViewById(R.id.lblStatusReboot);
        lblStatusDpms = findViewById(R.id.lblStatusDpms);
        lblStatusTemp = findViewById(R.id.lblStatusTemp);
        lblUnitType = findViewById(R.id.lblUnitType);
        lstEntries = findViewById(R.id.lstEntries);
        lblTabs = new HashMap<>();
        lblTabs.put(PLLog.EntryKind.VERBOSE, findViewById(R.id.lblTabVerbose));
        lblTabs.put(PLLog.EntryKind.ERROR, findViewById(R.id.lblTabError));
        lblTabs.put(PLLog.EntryKind.WARN, findViewById(R.id.lblTabWarning));
        // The network and play tabs are also kept in their own fields. reloadSource, toggleSource
        // and isVisible read their visibility directly.
        lblTabNetwork = findViewById(R.id.lblTabNetwork);
        lblTabs.put(PLLog.EntryKind.NETWORK, lblTabNetwork);
        lblTabPlay = findViewById(R.id.lblTabPlay);
        lblTabs.put(PLLog.EntryKind.PLAY, lblTabPlay);
        lblAutoScroll = findViewById(R.id.lblAutoScroll);
        lblAutoScrollState = findViewById(R.id.lblAutoScrollState);
        lblStatusTimeZone = findViewById(R.id.lblStatusTimeZone);
        lblNetworkType = findViewById(R.id.lblNetworkType);
        lblNetworkStrength = findViewById(R.id.lblNetworkStrength);
        lblStatusSynced = findViewById(R.id.lblStatusSynced);
        lblStatusServer = findViewById(R.id.lblStatusServer);
        lblStatusRealm = findViewById(R.id.lblStatusRealm);
        lblStatusUtils = findViewById(R.id.lblStatusUtils);
        lblStatusNetRx = findViewById(R.id.lblStatusNetRx);
        lblStatusNetTx = findViewById(R.id.lblStatusNetTx);
        lblStatusStatus = findViewById(R.id.lblStatusStatus);
        // A short click selects the tab's kind. A long click first flips the source and then
        // selects the same kind, so the list is rebuilt by toggleSource and again by setTab.
        for (final PLLog.EntryKind kind : lblTabs.keySet()) {
            final TextView view = lblTabs.get(kind);
            if (view != null) {
                view.setOnClickListener(v -> setTab(kind));
                view.setOnLongClickListener(v -> {
                    toggleSource();
                    setTab(kind);
                    return true;
                });
            }
        }
        // One listener instance is shared by the caption label and the state label, so clicking
        // either one flips auto-scroll.
        final View.OnClickListener toggleAutoScroll = v -> toggleAutoScroll();
        lblAutoScrollState.setOnClickListener(toggleAutoScroll);
        lblAutoScroll.setOnClickListener(toggleAutoScroll);
        final LinearLayoutManager layout = new LinearLayoutManager(getContext());
        lstEntries.setLayoutManager(layout);
        // With no item animator, each batched commit from endUpdates appears without per-item
        // animations. Fixed size tells the RecyclerView that its own size does not depend on
        // adapter contents.
        lstEntries.setItemAnimator(null);
        lstEntries.setHasFixedSize(true);
        // Keeps up to 50 spare views of view type 1 for reuse, instead of the pool's default of 5.
        lstEntries.getRecycledViewPool().setMaxRecycledViews(1, 50);
    }

    @Override
    public boolean isOpaque() {
        // Declares that the view fills its bounds with opaque content, so the framework can skip
        // drawing whatever lies beneath it.
        return true;
    }

    /**
     * Undoes onResume. PLLauncher is resumed, and every callback registered on a shared singleton
     * is removed so those singletons stop calling into a hidden view. Each monitor and timer is
     * stopped and set to null, so the next onResume creates fresh ones. Detaching the adapter
     * leaves the list empty until reloadList attaches one again.
     */
    public void onStop() {
        PLLauncher.resume();
        OTAUpdater.OnChangedListenersOnUI.remove(onOtaListener);
        PLSyncJob.OnSyncListenersOnUI.remove(onSyncChangedListener);
        PLLog.getInstance().OnLogListeners.remove(onLogListener);
        NetDisablerService.OnChangedListenersOnUI.remove(onNetDisablerChangedListener);
        PLPlayLog.getInstance().OnLogListeners.remove(onPlayLogListener);
        PLSystemLog.getInstance().OnLogListeners.remove(onSystemLogListener);
        PLConfig.getInstance().OnChangedListenersOnUI.remove(onConfigChangedListener);
        PLDpmsService.getInstance().OnChangedListenersOnUI.remove(onDpmsChangedListener);
        PLRebootService.getInstance().OnChangedListenersOnUI.remove(onRebootChangedListener);
        PLScreenView.getInstance().OnScreenListeners.remove(onScreenListener);
        // The web cache callback is removed only when a WebCache instance exists at this moment,
        // because WebCache.getInstance can return null.
        if (onWebCacheListener != null) {
            final WebCache instance = WebCache.getInstance();
            if (instance != null) {
                instance.OnChangedListenersOnUI.remove(onWebCacheListener);
            }
        }
        // Drops the re-run queued by reloadScheduledUpdate. This only matches because the same
        // Runnable field is passed both when queuing and when removing.
        ThreadEx.removeCallbacks(reloadScheduledUpdate);
        if (scheduledUpdateCheckListener != null) {
            scheduledUpdateCheckListener = null;
        }
        if (tempListener != null) {
            tempListener.stop();
            tempListener = null;
        }
        if (fpsListener != null) {
            fpsListener.stop();
            fpsListener = null;
        }
        if (cpuListener != null) {
            cpuListener.stop();
            cpuListener = null;
        }
        if (cpuFreqListener != null) {
            cpuFreqListener.stop();
            cpuFreqListener = null;
        }
        if (packageListener != null) {
            packageListener.stop();
            packageListener = null;
        }
        if (memListener != null) {
            memListener.stop();
            memListener = null;
        }
        if (networkListener != null) {
            networkListener.stop();
            networkListener = null;
        }
        if (networkStrengthListener != null) {
            networkStrengthListener.stop();
            networkStrengthListener = null;
        }
        if (storageListener != null) {
            storageListener.stop();
            storageListener = null;
        }
        if (externalStorageListener != null) {
            externalStorageListener.stop();
            externalStorageListener = null;
        }
        if (statusListener != null) {
            statusListener.stop();
            statusListener = null;
        }
        if (netStatisticsListener != null) {
            netStatisticsListener.stop();
            netStatisticsListener = null;
        }
        if (webStatisticsListener != null) {
            webStatisticsListener.stop();
            webStatisticsListener = null;
        }
        if (hddStatisticsListener != null) {
            hddStatisticsListener.stop();
            hddStatisticsListener = null;
        }
        if (upTimer != null) {
            upTimer.cancel();
            upTimer = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (lstEntries != null) {
            lstEntries.setAdapter(null);
        }
    }

    /**
     * Must stay paired with onStop. It pauses PLLauncher, registers the UI callbacks, and creates
     * each monitor only when its field is null, so a repeated call does not start a second one.
     * Each monitor's change callback is wired to a debouncer or reload method. At the end,
     * reloadData fills all labels at once instead of waiting for the first change notification.
     */
    public void onResume() {
        PLLauncher.pause();
        Log.d(TAG, "onResume");
        OTAUpdater.OnChangedListenersOnUI.add(onOtaListener);
        PLSyncJob.OnSyncListenersOnUI.add(onSyncChangedListener);
        PLLog.getInstance().OnLogListeners.add(onLogListener);
        NetDisablerService.OnChangedListenersOnUI.add(onNetDisablerChangedListener);
        PLPlayLog.getInstance().OnLogListeners.add(onPlayLogListener);
        PLSystemLog.getInstance().OnLogListeners.add(onSystemLogListener);
        PLConfig.getInstance().OnChangedListenersOnUI.add(onConfigChangedListener);
        PLDpmsService.getInstance().OnChangedListenersOnUI.add(onDpmsChangedListener);
        PLRebootService.getInstance().OnChangedListenersOnUI.add(onRebootChangedListener);
        if (onWebCacheListener != null) {
            final WebCache instance = WebCache.getInstance();
            if (instance != null) {
                instance.OnChangedListenersOnUI.add(onWebCacheListener);
            }
        }
        PLScreenView.getInstance().OnScreenListeners.add(onScreenListener);
        // The strength monitor and the type monitor both feed the same reloadNetwork debouncer.
        // That one method refreshes the type, strength, IP and online/offline labels together.
        if (networkStrengthListener == null) {
            networkStrengthListener = new NetworkStrengthListener();
            networkStrengthListener.threshold = 5;
            networkStrengthListener.OnChangedListeners.add(listener -> reloadNetwork.execute());
            networkStrengthListener.start();
        }
        if (networkListener == null) {
            networkListener = new NetworkListener();
            networkListener.OnChangedListeners.add(listener -> reloadNetwork.execute());
            networkListener.start();
        }
        // Network-wide and web traffic statistics both refresh the same RX/TX labels, and
        // reloadNetTraffic needs both snapshots to be present.
        if (netStatisticsListener == null) {
            netStatisticsListener = new NetStatisticsListener();
            netStatisticsListener.OnChangedListeners.add(listener -> reloadNetTraffic.execute());
            netStatisticsListener.start();
        }
        if (webStatisticsListener == null) {
            webStatisticsListener = new WebStatisticsListener();
            webStatisticsListener.OnChangedListeners.add(listener -> reloadNetTraffic.execute());
            webStatisticsListener.start();
        }
        if (hddStatisticsListener == null) {
            hddStatisticsListener = new HddStatisticsListener();
            hddStatisticsListener.OnChangedListeners.add(listener -> reloadHddReadWrite.execute());
            hddStatisticsListener.start();
        }

        if (tempListener == null) {
            tempListener = new TemperatureListener();
            tempListener.threshold = 5; // 5-degree diff is big enough.
            tempListener.onChangedListeners.add(listener -> reloadTemperature.execute());
            tempListener.start();
        }
        if (cpuFreqListener == null) {
            cpuFreqListener = new CpuFreqListener();
            cpuFreqListener.threshold = 100; // 100-MHz diff is big enough
            cpuFreqListener.OnChangedListeners.add(listener -> reloadCpuFreq.execute());
            cpuFreqListener.start();
        }
        if (cpuListener == null) {
            cpuListener = new CpuListener();
            cpuListener.threshold = 0.05; // 0.05 diff(!) is big enough
            cpuListener.OnChangedListeners.add(listener -> reloadCpuLoad.execute());
            cpuListener.start();
        }
        // This callback is registered on the OnUI list and calls the two reload methods directly
        // rather than through a debouncer.
        if (packageListener == null) {
            packageListener = new PackageListener();
            packageListener.OnChangedListenersOnUI.add(listener -> {
                reloadUtils();
                reloadUnitTypeName();
            });
            packageListener.start();
        }
        if (memListener == null) {
            memListener = new MemoryListener();
            memListener.threshold = 10 * 1024 * 1024; // 10-mb difference is big
            memListener.onChangedListeners.add(listener -> {
                reloadFreeMem.execute();
            });
            memListener.start();
        }
        if (fpsListener == null) {
            fpsListener = new FpsListener();
            fpsListener.threshold = 5; // FPS changes for 1 point means nothing.
            // The FPS value arrives with the callback and goes straight to reloadFps. The other
            // monitors instead trigger a reload that reads a stored last-known value.
            fpsListener.OnChangedListenersOnUI.add(listener -> reloadFps(listener.getFps()));
            fpsListener.start();
        }
        if (statusListener == null) {
            statusListener = new StatusListener();
            statusListener.OnChangedListeners.add(listener -> reloadStatus.execute());
            statusListener.start();
        }
        if (storageListener == null) {
            storageListener = new StorageListener();
            storageListener.threshold = 20 * 1024 * 1024; // 20-mb difference is big
            storageListener.OnChangedListeners.add(listener -> reloadFreeHdd.execute());
            storageListener.start();
        }
        if (externalStorageListener == null) {
            externalStorageListener = new ExternalStorageListener();
            externalStorageListener.threshold = 20 * 1024 * 1024; // 20-mb difference is big
            externalStorageListener.OnChangedListeners.add(listener -> reloadFreeUsb.execute());
            externalStorageListener.start();
        }
        // The uptime and play time labels tick once per second, starting one second after
        // onResume. reloadData fills them immediately before that.
        if (upTimer == null) {
            upTimer = new UITimer();
            upTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reloadUptime();
                }
            }, 1000, 1000);
        }
        if (playTimer == null) {
            playTimer = new UITimer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reloadPlaytime();
                }
            }, 1000, 1000);
        }
        reloadData();
    }

    /**
     * Only real changes act: a repeated value returns early, so onResume or onStop never runs
     * twice in a row. onResume runs before the view is shown, so the labels are filled before it
     * appears. onStop runs after it is hidden, and any non-VISIBLE value (INVISIBLE or GONE) stops
     * the view.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        if (visibility == View.VISIBLE) {
            onResume();
        }
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            onStop();
        }
    }
    //endregion Lifecycle

    //region Methods

    private String getViewChangeVal() {
        // Reads the end date of the screen view's current state. It yields null when there is no
        // end date or when any step throws, and the caller turns null into a hidden label.
        try {
            final Date endDate = PLScreenView.getInstance().getCurrentState().endDate;
            if (endDate == null) {
                return null;
            }
            return getResources().getString(R.string.LogStatusViewChange, DateEx.toShortDateTimeString(endDate));
        } catch (Exception ex) {
        }
        return null;
    }

    protected void reloadViewChange() {
        final String val = getViewChangeVal();
        lblStatusViewChange.setText(val);
        lblStatusViewChange.setVisibility(!StringUtils.isEmpty(val) ? View.VISIBLE : View.GONE);
    }

    protected void reloadHddReadWrite() {
        // Prefers the live listener's statistics and falls back to the static last-known value
        // while the listener is stopped. A sample with a timeDelta of zero or less is treated as
        // no data.
        HddStatisticsListener.HddStatistics stats = hddStatisticsListener != null ? hddStatisticsListener.statistics : HddStatisticsListener.lastKnownStatistics;
        if (stats != null && stats.timeDelta <= 0) {
            stats = null;
        }
        if (stats != null) {
            lblHddRead.setText(
                    ResourcesEx.getInstance().getString(
                            R.string.LogStatusHddRead,
                            FileEx.formatFileSize(stats.readSpeed)
                    )
            );
            lblHddWrite.setText(
                    ResourcesEx.getInstance().getString(
                            R.string.LogStatusHddWrite,
                            FileEx.formatFileSize(stats.writeSpeed)
                    )
            );
        }
        // Each label is shown only for a positive speed, so an idle disk hides both even when
        // statistics exist. Text set earlier stays in the label but is hidden.
        lblHddRead.setVisibility(stats != null && stats.readSpeed > 0 ? View.VISIBLE : View.GONE);
        lblHddWrite.setVisibility(stats != null && stats.writeSpeed > 0 ? View.VISIBLE : View.GONE);
    }

    protected void reloadNetwork() {
        try {
            // The type name alone decides whether the type label is shown. When the name is empty,
            // the label keeps its old text but is hidden.
            final String val = NetworkListener.getTypeName();
            if (!StringUtils.isEmpty(val)) {
                // The second argument joins the network name and MAC as name/mac, or gives just
                // the MAC when the name is empty, with "-" for a missing MAC. Any "(-)" left in
                // the formatted string is then removed and the result trimmed. Example: an empty
                // name and a null MAC give "-" as that argument.
                lblNetworkType.setText(
                        getResources().getString(
                                R.string.LogStatusNetworkType,
                                NetworkListener.getTypeName("-"),
                                (!StringEx.isEmpty(NetworkListener.getName()) ? NetworkListener.getName() + "/" : "") + StringEx.trimToString(NetworkListener.getMacAddress(), "-")
                        ).replace("(-)", "").trim()
                );
            }
            lblNetworkType.setVisibility(!StringUtils.isEmpty(val) ? View.VISIBLE : View.GONE);
            lblNetworkStrength.setText(
                    getResources().getString(
                            R.string.LogStatusNetworkStrength,
                            NetworkStrengthListener.getSignalStrength()
                    )
            );
            // The strength label is shown only for Wi-Fi; every other network type hides it.
            lblNetworkStrength.setVisibility(NetworkListener.getType() == NetworkTypeConstants.WIFI ? View.VISIBLE : View.GONE);
            // Overwrites the IP text set by reloadData. While NetDisablerService reports disabled,
            // the end of the disabled period is appended.
            lblStatusIp.setText(
                    getResources().getString(
                            R.string.LogStatusIp,
                            StringEx.formatIp(NetworkUtils.getIpAddress())
                    ) +
                            (NetDisablerService.isDisabled() ? String.format(Locale.ENGLISH, " (disabled until %s)", DateEx.toShortDateTimeString(NetDisablerService.getDisabledEnd())) : "")
            );
            // Exactly one of the online and offline icons is visible at any time.
            final boolean connected = NetworkListener.isConnected();
            imgOnlineStatus.setVisibility(connected ? View.VISIBLE : View.GONE);
            imgOfflineStatus.setVisibility(connected ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            // Any failure leaves the remaining labels as they were and only prints the stack
            // trace.
            ex.printStackTrace();
        }
    }

    /**
     * Maps the OTA updater status to short text: a download percentage, "Installing", or null for
     * any other status. A null result hides the firmware label.
     */
    private String getFirmwareVal() {
        switch (OTAUpdater.status) {
            case DOWNLOADING:
                try {
                    // A zero total is sent to the catch path, so the text becomes "Downloading
                    // (-1%)" instead of a division result.
                    if (OTAUpdater.totalBytes == 0) {
                        throw new ArithmeticException("/ by zero");
                    }
                    // Uses float division followed by truncation: 25 of 100 bytes gives 0.25, then
                    // 25, shown as "Downloading (25%)". In the format string, %% is a literal
                    // percent sign.
                    final double upd = (float) OTAUpdater.availableBytes / OTAUpdater.totalBytes;
                    final int pers = (int) (upd * 100);
                    return String.format(Locale.ENGLISH, "Downloading (%d%%)", pers);
                } catch (Exception ex) {
                }
                return String.format(Locale.ENGLISH, "Downloading (%d%%)", -1);
            case INSTALLING:
                return "Installing";
            default:
                return null;
        }
    }

    private void reloadFirmware() {
        final String val = getFirmwareVal();
        if (StringUtils.isEmpty(val)) {
            lblStatusFirmware.setVisibility(View.GONE);
        } else {
            lblStatusFirmware.setText(getResources().getString(R.string.LogStatusFirmware, val));
            lblStatusFirmware.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pending scheduled update date. While a date exists, the method queues itself again
     * through ThreadEx with that date and 5000; when there is none, nothing is queued and the
     * label stays hidden until the next call.
     */
    private void reloadScheduledUpdate() {
        final Date val = PLUpdateService.getScheduledUpdate();
        if (val != null) {
            lblStatusScheduledUpdate.setText(getResources().getString(R.string.LogStatusScheduledUpdate, DateEx.toShortDateTimeString(val)));
            lblStatusScheduledUpdate.setVisibility(View.VISIBLE);
        } else {
            lblStatusScheduledUpdate.setVisibility(View.GONE);
        }
        // Removing first keeps at most one queued re-run of this Runnable, however often this
        // method is called.
        ThreadEx.removeCallbacks(reloadScheduledUpdate);
        if (val != null) {
            ThreadEx.runOnUIThread(reloadScheduledUpdate, val, 5000);
        }
    }

    protected void reloadStatus() {
        try {
            // A stopped status listener (null field) is treated as having no statuses, which shows
            // the idle text.
            List<String> statuses = statusListener != null ? StatusListener.getValue() : new ArrayList<>();
            if (CollectionsEx.isEmpty(statuses)) {
                lblStatusStatus.setText(getResources().getString(R.string.LogStatusStatus, getString(R.string.LogStatusesIdle)));
            } else {
                lblStatusStatus.setText(getResources().getString(R.string.LogStatusStatus, StringUtils.join(statuses, ", ")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void reloadNetTraffic() {
        try {
            final NetStatistics netStats = NetStatisticsListener.lastKnownStatistics;
            final NetStatistics webStats = WebStatisticsListener.lastKnownStatistics;
            // Both snapshots must exist. Otherwise both labels are hidden and keep their old text.
            final boolean hasStats = netStats != null && webStats != null;
            if (hasStats) {
                // The web figure is the first format argument and the overall network figure the
                // second, for receive here and for transmit below.
                lblStatusNetRx.setText(
                        getResources().getString(
                                R.string.LogStatusNetRx,
                                FileEx.formatFileSize(webStats.receivedSpeed),
                                FileEx.formatFileSize(netStats.receivedSpeed))
                );
                lblStatusNetTx.setText(
                        getResources().getString(
                                R.string.LogStatusNetTx,
                                FileEx.formatFileSize(webStats.transmittedSpeed),
                                FileEx.formatFileSize(netStats.transmittedSpeed))
                );
            }
            lblStatusNetRx.setVisibility(hasStats ? View.VISIBLE : View.GONE);
            lblStatusNetTx.setVisibility(hasStats ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getUtilsVal() {
        // Returns the names of installed apps accepted by predicateUtils, joined with ", ". An
        // empty result hides the utilities label.
        return PackageManagerEx.getOurApps(predicateUtils).toString(PackageManagerEx.AppIdentifierConstants.NAME, ", ");
    }

    protected void reloadUtils() {
        final String val = getUtilsVal();
        if (!StringUtils.isEmpty(val)) {
            lblStatusUtils.setText(getResources().getString(R.string.LogStatusUtils, getUtilsVal()));
        }
        lblStatusUtils.setVisibility(StringUtils.isEmpty(val) ? View.GONE : View.VISIBLE);
    }

    /**
     * When the configured unit type is UNKNOWN but the system reports a different type, both are
     * shown, with a fixed prefix trimmed from the detected name. Otherwise only the configured
     * type's title is shown. Example: configured UNKNOWN and detected UNKNOWN fall through to the
     * plain title.
     */
    private void reloadUnitTypeName() {
        UnitTypeConstants unitType = UnitTypeConstants.getUnitType();
        if (unitType == UnitTypeConstants.UNKNOWN) {
            final UnitTypeConstants detectedUnitType = UnitTypeConstants.getUnitTypeFromSystem();
            if (unitType != detectedUnitType) {
                String unitTypeTitle = StringEx.trimPrefix(detectedUnitType.name, "PLAYin ");
                lblUnitType.setText(getResources().getString(R.string.LogStatusUnitTypeFromSystem, unitType.name, unitTypeTitle));
                return;
            }
        }
        lblUnitType.setText(getResources().getString(R.string.LogStatusUnitType, UnitTypeConstants.getTitle(unitType)));
    }

    /**
     * Fills every label and rebuilds the list in one pass, and is called by onResume. A single try
     * block wraps all the steps, so an exception in one step skips every step after it.
     */
    protected void reloadData() {
        Log.d(TAG, "reloadData");
        try {
            lblStatusTimeZone.setText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            lblStatusVersion.setText(getResources().getString(R.string.LogStatusVersion, PackageManagerEx.getVersion()));
            // The revision is the build number taken from the version string, with "*" appended in
            // debug builds.
            lblStatusRev.setText(getResources().getString(R.string.LogStatusRev, VersionEx.getBuildNumber(PackageManagerEx.getVersion())) + (BuildConfigEx.isDebug() ? "*" : ""));
            // reloadNetwork, called a few steps below, replaces this text and adds the
            // disabled-until note when needed.
            lblStatusIp.setText(getResources().getString(R.string.LogStatusIp, StringEx.formatIp(NetworkUtils.getIpAddress())));
            lblStatusId.setText(getResources().getString(R.string.LogStatusId, StringEx.trimToString(PLCredentials.getFormattedPelnoRoID(), "-")));
            reloadUnitTypeName();
            reloadUtils();
            reloadServer();
            reloadRealm();
            reloadNetwork();
            reloadNetTraffic();
            reloadUptime();
            reloadPlaytime();
            reloadStatus();
            reloadFreeMem();
            reloadFreeHdd();
            reloadFreeUsb();
            reloadAutoScroll();
            // reloadSource runs before reloadList so that tab visibility matches the source.
            // reloadKind then marks the selected tab.
            reloadSource();
            reloadKind();
            reloadSynced();
            reloadList();
            reloadReboot();
            reloadDpms();
            reloadTemperature();
            reloadWebCache();
            reloadScheduledUpdate();
            reloadCpuLoad();
            reloadViewChange();
            reloadFirmware();
            reloadHddReadWrite();
            reloadWorkers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The realm label is shown only when getRealmVal returns non-empty text; otherwise it is
     * hidden with its old text.
     */
    protected void reloadRealm() {
        final String val = getRealmVal();
        if (!StringUtils.isEmpty(val)) {
            lblStatusRealm.setText(getResources().getString(R.string.LogStatusRealm, val));
        }
        lblStatusRealm.setVisibility(StringUtils.isEmpty(val) ? View.GONE : View.VISIBLE);
    }

    /**
     * The server label appears only for a non-default sync server, because getServerVal returns
     * null for the default.
     */
    protected void reloadServer() {
        final String val = getServerVal();
        if (!StringUtils.isEmpty(val)) {
            lblStatusServer.setText(getResources().getString(R.string.LogStatusServer, val));
        }
        lblStatusServer.setVisibility(StringUtils.isEmpty(val) ? View.GONE : View.VISIBLE);
    }

    /**
     * load is a fraction: 0.427 becomes 42 after multiplying by 100 and truncating, and zero or
     * less hides the label. requestLayout lets the flow layout rewrap, because a label's width or
     * visibility may have changed.
     */
    protected void reloadCpuLoad(double load) {
        if (load > 0) {
            lblStatusCpu.setText(getResources().getString(R.string.LogStatusCpuLoad, (int) (load * 100)));
        }
        lblStatusCpu.setVisibility(load > 0 ? View.VISIBLE : View.GONE);
        vwStatus.requestLayout();
    }

    /**
     * Reads CpuListener's static last value, so it also works while this view's own listener is
     * not running.
     */
    protected void reloadCpuLoad() {
        reloadCpuLoad(CpuListener.lastKnownValue);
    }

    /**
     * The frequency goes unformatted into the string resource, and zero or less hides the label.
     */
    private void reloadCpuFreq(long freq) {
        if (freq > 0) {
            lblStatusCpuFreq.setText(getResources().getString(R.string.LogStatusCpuFreq, freq));
        }
        lblStatusCpuFreq.setVisibility(freq > 0 ? View.VISIBLE : View.GONE);
        vwStatus.requestLayout();
    }

    protected void reloadCpuFreq() {
        reloadCpuFreq(CpuFreqListener.lastKnownValue);
    }

    protected void reloadFreeHdd() {
        // The disk info and the heap info both come from the DATA storage folder. The label lists
        // heap available and total first, then disk available and total.
        final SysUtils.DiskInfo diskInfo = SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE, PLStorage.getFolder(PLStorageFolderConstants.DATA));
        final SysUtils.DiskInfo heap = SysUtils.getDiskHeapInfo(SysUtils.FileSizeUnit.BYTE, PLStorage.getFolder(PLStorageFolderConstants.DATA));
        lblStatusFreeHdd.setText(getResources().getString(
                R.string.LogStatusFreeHdd,
                PLStorage.formatFileSize(heap.availableBytes),
                PLStorage.formatFileSize(heap.totalBytes),
                PLStorage.formatFileSize(diskInfo.availableBytes),
                PLStorage.formatFileSize(diskInfo.totalBytes)
        ));
        vwStatus.requestLayout();
    }

    protected void reloadFreeUsb() {
        // When external storage is not allowed, the label is hidden and no disk query runs.
        lblStatusFreeUsb.setVisibility(!PLExternalStorage.isAllowed() ? View.GONE : View.VISIBLE);
        if (!PLExternalStorage.isAllowed()) {
            return;
        }
        final SysUtils.DiskInfo diskInfo = SysUtils.getDiskInfo(SysUtils.FileSizeUnit.BYTE, PLExternalStorage.getDirectory());
        final SysUtils.DiskInfo heap = SysUtils.getDiskHeapInfo(SysUtils.FileSizeUnit.BYTE, PLExternalStorage.getDirectory());
        lblStatusFreeUsb.setText(getResources().getString(
                R.string.LogStatusFreeUsb,
                PLStorage.formatFileSize(heap.availableBytes),
                PLStorage.formatFileSize(heap.totalBytes),
                PLStorage.formatFileSize(diskInfo.availableBytes),
                PLStorage.formatFileSize(diskInfo.totalBytes)
        ));
        vwStatus.requestLayout();
    }

    /**
     * Reads system and heap memory snapshots and passes both on to the four-argument overload.
     */
    protected void reloadFreeMem() {
        final ActivityManager.MemoryInfo mem = SysUtils.getMemoryInfo();
        final ActivityManager.MemoryInfo heap = SysUtils.getMemoryHeapInfo();
        reloadFreeMem(mem.availMem, mem.totalMem, heap.availMem, heap.totalMem);
    }

    /**
     * Heap values come first in the format arguments and system memory second, the same order as
     * the free disk labels.
     */
    protected void reloadFreeMem(long availMem, long totalMem, long heapAvail, long heapTotal) {
        lblStatusFreeMem.setText(getResources().getString(
                R.string.LogStatusFreeMem,
                PLStorage.formatFileSize(heapAvail),
                PLStorage.formatFileSize(heapTotal),
                PLStorage.formatFileSize(availMem),
                PLStorage.formatFileSize(totalMem)
        ));
        vwStatus.requestLayout();
    }

    /**
     * -1 means no FPS value and hides the label. Any other value, including 0, is shown.
     */
    protected void reloadFps(int raw) {
        if (raw != -1) {
            lblStatusFps.setText(getResources().getString(R.string.LogStatusFps, raw));
        }
        lblStatusFps.setVisibility(raw == -1 ? View.GONE : View.VISIBLE);
        vwStatus.requestLayout();
    }

    /**
     * The label is shown only once a last sync date exists. A missing last change date is still
     * passed through as null to the formatter.
     */
    protected void reloadSynced() {
        lblStatusSynced.setText(getResources().getString(
                R.string.LogStatusSynced,
                DateEx.toShortDateTimeString(PLSyncJob.dateForLastSync != null ? PLSyncJob.dateForLastSync.toDate() : null),
                DateEx.toShortDateTimeString(PLSyncJob.dateForLastChange != null ? PLSyncJob.dateForLastChange.toDate() : null)
        ));
        lblStatusSynced.setVisibility(PLSyncJob.dateForLastSync == null ? View.GONE : View.VISIBLE);
        vwStatus.requestLayout();
    }

    /**
     * elapsedRealtime counts milliseconds since boot, including sleep, so this label shows device
     * uptime, not app run time.
     */
    protected void reloadUptime() {
        final String val = DateEx.getDifferenceString(SystemClock.elapsedRealtime());
        lblStatusUptime.setText(getResources().getString(R.string.LogStatusUptime, val));
        vwStatus.requestLayout();
    }

    /**
     * Shows app run time from the ApplicationEx start date to now. An empty difference string
     * shows as "-".
     */
    protected void reloadPlaytime() {
        try {
            final String val = StringEx.trimToString(DateEx.getDifferenceString(ApplicationEx.getInstance().getStarted(), new Date()), "-");
            lblStatusPlaytime.setText(getResources().getString(R.string.LogStatusPlaytime, val));
            vwStatus.requestLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the free memory and free disk space of the web cache, with 0 shown as "-". The label
     * is hidden when no WebCache instance exists.
     */
    protected void reloadWebCache() {
        try {
            final WebCache cache = WebCache.getInstance();
            lblStatusWebCache.setVisibility(cache != null ? View.VISIBLE : View.GONE);
            if (cache != null) {
                final WebCache.WebCacheMemInfo info = cache.getMemInfo();
                lblStatusWebCache.setText(getResources().getString(
                        R.string.LogStatusWebCache,
                        info.memory.availMem != 0 ? FileEx.formatFileSize(info.memory.availMem) : "-",
                        info.disk.availMem != 0 ? FileEx.formatFileSize(info.disk.availMem) : "-"
                ));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void reloadTemperature() {
        // The cast to int drops the fraction, so 47.8 degrees shows as 47.
        reloadTemperature((int) TemperatureListener.lastKnownTemperature);
    }

    /**
     * Zero or below hides the label.
     */
    protected void reloadTemperature(int raw) {
        if (raw > 0) {
            lblStatusTemp.setText(getResources().getString(R.string.LogStatusTemp, raw));
        }
        lblStatusTemp.setVisibility(raw > 0 ? View.VISIBLE : View.GONE);
        vwStatus.requestLayout();
    }

    /**
     * The selected state and the text both follow autoScrolling, so any styling bound to the
     * selected state follows the flag too.
     */
    protected void reloadAutoScroll() {
        lblAutoScrollState.setSelected(autoScrolling);
        lblAutoScrollState.setText(getString(autoScrolling ? R.string.StateOn : R.string.StateOff));
        vwStatus.requestLayout();
    }
    //endregion Methods

    //region Debouncers

    private final int LIST_UPDATE_TIMEOUT = 1000;

    /**
     * Each debouncer wraps one reload method with LIST_UPDATE_TIMEOUT (1000 ms), and callbacks
     * call execute() on these fields. The fields share names with the methods: reloadX() is the
     * immediate call and reloadX.execute() is the debounced one.
     */
    protected Debouncer reloadViewChange = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadViewChange);
    protected Debouncer reloadHddReadWrite = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadHddReadWrite);
    protected Debouncer reloadNetwork = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadNetwork);
    protected Debouncer reloadStatus = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadStatus);
    protected Debouncer reloadNetTraffic = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadNetTraffic);
    protected Debouncer reloadFirmware = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadFirmware);
    /**
     * A plain Runnable rather than a Debouncer, because ThreadEx.removeCallbacks matches by
     * identity. The same instance must be queued and removed, and a fresh method reference on each
     * call would not match.
     */
    private final Runnable reloadScheduledUpdate = this::reloadScheduledUpdate;
    protected Debouncer reloadCpuLoad = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadCpuLoad);
    protected Debouncer reloadCpuFreq = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadCpuFreq);
    protected Debouncer reloadFreeHdd = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadFreeHdd);
    protected Debouncer reloadFreeUsb = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadFreeUsb);
    protected Debouncer reloadFreeMem = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadFreeMem);
    private final Debouncer reloadWebCache = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadWebCache);
    private final Debouncer reloadTemperature = new Debouncer(LIST_UPDATE_TIMEOUT, this::reloadTemperature);
    //endregion Debouncers

    //region Fields

    private final Predicate<PackageInfo> predicateUtils = new Predicate<PackageInfo>() {
        @Override
        public boolean apply(PackageInfo input) {
            // Keeps only apps accepted by predicateOurFilteredApps, then drops the media unit's
            // own package, so the utilities label lists only the other apps.
            if (!PackageManagerEx.predicateOurFilteredApps.apply(input)) {
                return false;
            }
            return !PLAppConstants.MEDIA_UNIT.getCode().equals(input.packageName);
        }
    };
    /**
     * Two adapters are built once and reused. System log entries use PLSystemLogEntryCell, and
     * application and play entries use PLLogEntryCell; getAdapter picks one and reloadList fills
     * it.
     */
    private final ObjectViewRecyclerAdapter<PLLog.Entry, PLSystemLogEntryCell, ObjectView<PLLog.Entry>.Holder> systemLogAdapter = new ObjectViewRecyclerAdapter<>(null, PLSystemLogEntryCell.class);
    private final ObjectViewRecyclerAdapter<PLLog.Entry, PLLogEntryCell, ObjectView<PLLog.Entry>.Holder> logAdapter = new ObjectViewRecyclerAdapter<>(null, PLLogEntryCell.class);
    /**
     * Holds the value of PLLog.counter captured when key 0 is pressed, and starts at 0. reloadList
     * passes hiddenLogs + 1 to getEntries.
     */
    private long hiddenLogs;
    /**
     * The adapter currently attached to the list. It is null until reloadList first runs, and
     * onEntryAdded, the batching methods and endUpdates check it for null.
     */
    private ObjectViewRecyclerAdapter adapter;
    private PLLog.EntryKind kind = PLLog.EntryKind.VERBOSE;
    /**
     * When true, each committed batch scrolls to the last entry. Arrow and page keys turn it off.
     */
    private boolean autoScrolling = true;
    //endregion Fields

    //region Listeners and Methods

    private String getServerVal() {
        // Returns the sync server host only when it differs, ignoring case, from the default
        // server. The default host, or any exception, yields null, which hides the server label.
        try {
            final String val = HttpUtils.getHost(PLConfig.getSyncServer());
            if (!StringUtils.equalsIgnoreCase(val, PLConfig.getDefaultServerWithoutScheme())) {
                return val;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private String getRealmVal() {
        // Returns the realm with a leading "sync" trimmed, or null on any exception.
        try {
            final String val = PLResponse.getInstance().getRealm();
            return StringEx.trimPrefix(val, "sync");
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Declared as an OnBusyListener but built from OnReadyListener, with only onReady overridden,
     * so the synced label refreshes on the ready callback.
     */
    private final OnBusyListener<PLSyncJob> onSyncChangedListener = new OnReadyListener<PLSyncJob>() {
        @Override
        public void onReady(PLSyncJob obj) {
            reloadSynced();
        }
    };

    private final OnChangedListener<WebCache> onWebCacheListener = new OnChangedListener<WebCache>() {
        @Override
        public void onChanged(WebCache obj) {
            reloadWebCache.execute();
        }
    };

    private final OnChangedListener<OTAUpdater> onOtaListener = new OnChangedListener<OTAUpdater>() {
        @Override
        public void onChanged(OTAUpdater ota) {
            reloadFirmware.execute();
        }
    };

    /**
     * Calls the reload method directly rather than its debouncer, so the IP label's disabled note
     * changes without the 1000 ms wait.
     */
    private final OnChangedListener<Object> onNetDisablerChangedListener = obj -> reloadNetwork();

    /**
     * The three log listeners differ only in the source they pass. This lets onEntryAdded and
     * onEntryRemoved ignore entries from sources that are not shown.
     */
    private final OnLogListener<PLLog.Entry> onLogListener = new OnLogListener<PLLog.Entry>() {
        @Override
        public void onEntryAdded(PLLog.Entry entry) {
            PLLogView.this.onEntryAdded(PLLogSourceConstants.APPLICATION, entry);
        }

        @Override
        public void onEntryRemoved(PLLog.Entry entry) {
            PLLogView.this.onEntryRemoved(PLLogSourceConstants.APPLICATION, entry);
        }
    };

    private final OnLogListener<PLLog.Entry> onSystemLogListener = new OnLogListener<PLLog.Entry>() {
        @Override
        public void onEntryAdded(PLLog.Entry entry) {
            PLLogView.this.onEntryAdded(PLLogSourceConstants.SYSTEM, entry);
        }

        @Override
        public void onEntryRemoved(PLLog.Entry entry) {
            PLLogView.this.onEntryRemoved(PLLogSourceConstants.SYSTEM, entry);
        }
    };

    private final OnLogListener<PLLog.Entry> onPlayLogListener = new OnLogListener<PLLog.Entry>() {
        @Override
        public void onEntryAdded(PLLog.Entry entry) {
            PLLogView.this.onEntryAdded(PLLogSourceConstants.PLAY, entry);
        }

        @Override
        public void onEntryRemoved(PLLog.Entry entry) {
            PLLogView.this.onEntryRemoved(PLLogSourceConstants.PLAY, entry);
        }
    };

    /**
     * A config change can alter the unit type, the sync server and the realm, so all three labels
     * are refreshed at once.
     */
    private final OnChangedListener<PLIniFile> onConfigChangedListener = file -> {
        reloadUnitTypeName();
        reloadServer();
        reloadRealm();
    };

    private final OnChangedListener<PLRebootService> onRebootChangedListener = service -> reloadReboot();
    private final OnChangedListener<PLDpmsService> onDpmsChangedListener = service -> reloadDpms();
    private final OnScreenListener onScreenListener = new OnScreenListenerSimple() {
        @Override
        public void onStateChanged(PLScreenView view, PLViewState state) {
            reloadViewChange.execute();
        }
    };

    /**
     * SYSTEM gets the system adapter, and every other source shares logAdapter.
     */
    private ObjectViewRecyclerAdapter getAdapter(PLLogSourceConstants source) {
        switch (source) {
            case SYSTEM:
                return systemLogAdapter;
            default:
                return logAdapter;
        }
    }

    /**
     * Maps a source to its log singleton. APPLICATION, and any value not listed, falls back to
     * PLLog.
     */
    private PLLog getLog(PLLogSourceConstants source) {
        switch (source) {
            case SYSTEM:
                return PLSystemLog.getInstance();
            case PLAY:
                return PLPlayLog.getInstance();
            default:
                return PLLog.getInstance();
        }
    }

    /**
     * Ignores entries whose source or kind differs from what is shown, and does nothing before
     * reloadList has set an adapter. The add runs on the UI thread inside a batch opened by
     * beginUpdates, and endUpdates commits it later.
     */
    public void onEntryAdded(final PLLogSourceConstants source, final PLLog.Entry entry) {
        if (adapter != null && getSource() == source && kind == entry.kind) {
            ThreadEx.runOnUIThread(() -> {
                beginUpdates();
                adapter.add(entry);
            });
        }
    }

    /**
     * Uses the same source and kind filter as onEntryAdded, and the removal joins the same open
     * batch.
     */
    public void onEntryRemoved(final PLLogSourceConstants source, final PLLog.Entry entry) {
        if (getSource() == source && kind == entry.kind) {
            ThreadEx.runOnUIThread(() -> {
                beginUpdates();
                adapter.remove(entry);
            });
        }
    }

    /**
     * True from the first beginUpdates of a batch until endUpdates or cancelUpdates runs. It stops
     * a second commit from being scheduled within the same window.
     */
    private boolean _hasUpdates = false;

    /**
     * Kept as one instance so that cancelUpdates can remove exactly the callback that beginUpdates
     * queued.
     */
    private final Runnable endUpdates = this::endUpdates;

    /**
     * Commits the open batch and, with auto-scroll on, smooth-scrolls to the last item. Example:
     * 30 entries logged within one second give one commit and one scroll, 1000 ms after the first
     * entry. An empty list gives count -1 and no scroll.
     */
    private void endUpdates() {
        if (adapter != null && _hasUpdates) {
            adapter.endUpdates();
            if (autoScrolling) {
                if (adapter != null && lstEntries != null) {
                    final int count = adapter.getItemCount() - 1;
                    if (count != -1) {
                        try {
                            lstEntries.getLayoutManager().smoothScrollToPosition(lstEntries, null, count);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            _hasUpdates = false;
        }
    }

    /**
     * Drops the open batch and its queued commit, so a batch started on one adapter is not ended
     * after reloadList has swapped adapters.
     */
    private void cancelUpdates() {
        if (adapter != null) {
            adapter.cancelUpdates();
        }
        ThreadEx.removeCallbacks(endUpdates);
        _hasUpdates = false;
    }

    /**
     * Opens an adapter batch unless one is already open, and queues exactly one endUpdates,
     * LIST_UPDATE_TIMEOUT later, per batch window. Later calls within that window only add to the
     * open batch.
     */
    private void beginUpdates() {
        if (adapter != null && !adapter.hasUpdates()) {
            adapter.beginUpdates();
        }
        if (!_hasUpdates) {
            _hasUpdates = true;
            ThreadEx.runOnUIThread(endUpdates, LIST_UPDATE_TIMEOUT);
        }
    }

    /**
     * Rebuilds the list for the current source and kind. Pending batches are cancelled first, then
     * the adapter is refilled from the matching log and attached. The view jumps without animation
     * to the last entry, whether or not auto-scroll is on.
     */
    protected void reloadList() {
        Log.d(TAG, "ReloadList");
        cancelUpdates();
        final PLLog log = getLog(getSource());
        adapter = getAdapter(getSource());
        adapter.setItems(log.getEntries(kind, hiddenLogs + 1));
        lstEntries.setAdapter(adapter);
        final int count = adapter.getItemCount() - 1;
        if (count != -1) {
            try {
                lstEntries.getLayoutManager().scrollToPosition(count);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets the kind and then refreshes the tab highlight before rebuilding the list for that kind.
     */
    private void setTab(PLLog.EntryKind kind) {
        this.kind = kind;
        reloadKind();
        reloadList();
    }

    /**
     * Shows the pending DPMS range as start and end dates, and hides the label when no range is
     * pending.
     */
    private void reloadDpms() {
        final DateRange range = PLDpmsService.getPending();
        if (range != null) {
            lblStatusDpms.setText(getResources().getString(R.string.LogStatusDpms, DateEx.toShortDateTimeString(range.startDate), DateEx.toShortDateTimeString(range.endDate)));
            lblStatusDpms.setVisibility(View.VISIBLE);
        } else {
            lblStatusDpms.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the date of a pending reboot, and hides the label when none is pending.
     */
    private void reloadReboot() {
        final NTPDate val = PLRebootService.pending;
        if (val != null) {
            lblStatusReboot.setText(getResources().getString(R.string.LogStatusReboot, DateEx.toShortDateTimeString(val.toDate())));
            lblStatusReboot.setVisibility(View.VISIBLE);
        } else {
            lblStatusReboot.setVisibility(View.GONE);
        }
    }

    /**
     * Only the tab whose key equals the current kind is marked selected; all others are cleared.
     */
    private void reloadKind() {
        for (final PLLog.EntryKind item : lblTabs.keySet()) {
            final TextView view = lblTabs.get(item);
            if (view != null) {
                view.setSelected(item == kind);
            }
        }
    }

    private void toggleAutoScroll() {
        toggleAutoScroll(!autoScrolling);
    }

    /**
     * Returns early when the value is unchanged, so the label refreshes only on a real change.
     */
    private void toggleAutoScroll(boolean val) {
        if (autoScrolling == val) {
            return;
        }
        autoScrolling = val;
        reloadAutoScroll();
    }

    /**
     * Key-up events are ignored. Auto-repeated presses still arrive as ACTION_DOWN and act each
     * time. Each handled press is logged to PLLog and to logcat.
     */
    private void onKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        PLLog.d("Key " + KeyEvent.keyCodeToString(event.getKeyCode()));
        Log.d(TAG, "Key " + KeyEvent.keyCodeToString(event.getKeyCode()));
        switch (event.getKeyCode()) {
            // Arrow scrolling moves 40 dp and turns auto-scroll off, so the next batch does not
            // jump back to the end.
            case KeyEvent.KEYCODE_DPAD_UP: // up
                lstEntries.smoothScrollBy(0, -DisplayEx.convertDpToPx(40));
                toggleAutoScroll(false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN: // down
                lstEntries.smoothScrollBy(0, DisplayEx.convertDpToPx(40));
                toggleAutoScroll(false);
                break;
            case KeyEvent.KEYCODE_7: // Auto-scroll
                toggleAutoScroll();
                break;
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_PROG_GREEN: // Source
                toggleSource();
                break;
            case KeyEvent.KEYCODE_F9: // clear cache & reboot
            case KeyEvent.KEYCODE_PROG_YELLOW:
                // Calls PLSyncService.delay(600), then runs PLClearCache for at least 3000 ms. Its
                // busy callback shows the clear-cache dialog, and its ready callback reboots 1500
                // ms later.
                PLSyncService.delay(600);
                PLLog.d("Clearing cache...");
                final PLClearCache syncCache = new PLClearCache();
                syncCache.setMinimumDuration(3_000);
                syncCache.OnBusyListeners.add(new OnReadyListener<PLClearCache>() {
                    @Override
                    public void onBusy(PLClearCache obj) {
                        ActivityMain.getInstance().showDialog("clear-cache");
                    }

                    @Override
                    public void onReady(PLClearCache obj) {
                        ThreadEx.runOnUIThread(() -> PLSystemAPI.reboot("Clear cache"), 1_500);
                    }
                });
                syncCache.go();
                break;
            case KeyEvent.KEYCODE_F12: // Android settings
            case KeyEvent.KEYCODE_PROG_RED:
                // Opens Android settings only when isAndroidSettingsAvailable allows it and the
                // current activity is ActivityMain.
                if (isAndroidSettingsAvailable()) {
                    if (ApplicationEx.getCurrentActivity() instanceof ActivityMain) {
                        ((ActivityMain) ApplicationEx.getCurrentActivity()).startAndroidSettingsActivity();
                    }
                }
                break;
            case KeyEvent.KEYCODE_0: // clear
                // Records the current PLLog.counter and rebuilds the list, so getEntries receives
                // hiddenLogs + 1.
                hiddenLogs = PLLog.counter;
                reloadList();
                break;
            case KeyEvent.KEYCODE_F8: // run diagnostics
                (new PLDiagnostics()).go();
                break;
            case KeyEvent.KEYCODE_F4: // Manual reboot
                PLLog.d("Manual reboot...");
                Rebooter.go("Manual reboot");
                break;
            case KeyEvent.KEYCODE_F3: // Manual reload
            case KeyEvent.KEYCODE_9:
                PLLog.d("Manual reload...");
                Reloader.go("Manual reload");
                break;
            case KeyEvent.KEYCODE_1: // Verbose log
                setTab(PLLog.EntryKind.VERBOSE);
                break;
            case KeyEvent.KEYCODE_2: // Error log
                setTab(PLLog.EntryKind.ERROR);
                break;
            case KeyEvent.KEYCODE_3: // Warning log
                setTab(PLLog.EntryKind.WARN);
                break;
            case KeyEvent.KEYCODE_4: // Network log
                setTab(PLLog.EntryKind.NETWORK);
                break;
            case KeyEvent.KEYCODE_5: // Play log
                setTab(PLLog.EntryKind.PLAY);
                break;
            case KeyEvent.KEYCODE_PAGE_UP: { // Page up
                // Scrolls by one full list height and turns auto-scroll off.
                lstEntries.smoothScrollBy(0, -lstEntries.getHeight());
                toggleAutoScroll(false);
            }
            break;
            case KeyEvent.KEYCODE_PAGE_DOWN: { // Page down
                lstEntries.smoothScrollBy(0, lstEntries.getHeight());
                toggleAutoScroll(false);
            }
            break;
            case KeyEvent.KEYCODE_DPAD_LEFT: { // Prev
                // Moves to the nearest visible earlier kind. previous returns null at the start,
                // and the tab then stays unchanged.
                final PLLog.EntryKind previous = previous(kind);
                if (previous != null) {
                    setTab(previous);
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: { // Next
                // PLAY is treated as the last tab, so pressing right there returns without walking
                // any further kinds.
                if (kind == PLLog.EntryKind.PLAY) {
                    return;
                }
                final PLLog.EntryKind next = next(kind);
                if (next != null) {
                    setTab(next);
                }
            }
            break;
            case KeyEvent.KEYCODE_MOVE_HOME: // Move home
                // These keys only set the PLDebugService position: TOP, BOTTOM, or AUTO for the
                // delete keys.
                PLDebugService.setPosition(PLDebugService.PositionConstants.TOP);
                break;
            case KeyEvent.KEYCODE_MOVE_END: // Move end
                PLDebugService.setPosition(PLDebugService.PositionConstants.BOTTOM);
                break;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL: // Delete
                PLDebugService.setPosition(PLDebugService.PositionConstants.AUTO);
                break;
            case KeyEvent.KEYCODE_P: // Proxy settings
                // Debug builds only: logs the proxy file path and then its content.
                if (!BuildConfigEx.isDebug()) {
                    return;
                }
                PLLog.d("Proxy settings: " + PLProxy.getFile().getAbsoluteFile());
                PLLog.d(FileEx.readString(PLProxy.getFile().getAbsoluteFile()));
                break;
            case KeyEvent.KEYCODE_C: // List user certificates
                if (!BuildConfigEx.isDebug()) {
                    return;
                }
                // The query runs on a background thread. The callback parses "items" and logs
                // their hash values nine per line. Example: 20 certs give lines of 9, 9 and 2
                // hashes, then "Found 20 certs". Empty input logs nothing, and unparsable JSON
                // logs a failure line.
                ThreadEx.runOnBackgroundThread(
                        () -> PLSystemAPI.getUserCerts(new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(final String value) {
                                if (StringEx.isEmpty(value)) return;
                                try {
                                    final JSONObject result = new JSONObject(value);
                                    final JSONArray results = result.getJSONArray("items");

                                    int i = 0;
                                    int count = 0;
                                    int total = results.length();
                                    PLLog.d("Listing certs:");
                                    StringBuilder certs = new StringBuilder();
                                    while (i < total) {
                                        final JSONObject item = results.getJSONObject(i++);
                                        final String hash = item.getString("hash");

                                        certs = certs
                                                .append(" ")
                                                .append(hash);

                                        count++;
                                        // count > 8 after the increment flushes the line on every
                                        // ninth hash.
                                        if (count > 8) {
                                            PLLog.d(certs.toString());
                                            certs = new StringBuilder();
                                            count = 0;
                                        }
                                    }
                                    if (certs.length() > 0) {
                                        PLLog.d(certs.toString());
                                    }
                                    PLLog.d(String.format("Found %s certs", total));
                                } catch (JSONException ex) {
                                    PLLog.d("Failed to parse JSON");
                                }
                            }
                        })
                );
                break;
            case KeyEvent.KEYCODE_L:
                    // Debug builds only. On other builds the key does nothing.
                    if(!BuildConfigEx.isDebug()) { return;}
                    PLSystemAPI.getDatabeatLicenseKey(new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(final String value) {
                            if (value == null) {
                                Log.d("databeat", "Got no value: " + value);
                                return;
                            }
                            // The key itself is not written to the log.
                            Log.d("databeat", "Got value: " + StringUtils.repeat('*', value.length()));
                        }
                    });
            break;
            default:
                return;
        }
    }

    /**
     * Posts every event, down or up, to the UI thread, where onKeyEvent filters it, and returns at
     * once whether the key is consumed. The consumed set is fixed and does not depend on build
     * type, so C is consumed even though onKeyEvent ignores it in release builds.
     */
    public boolean dispatchKeyEvent2(final KeyEvent event) {
        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                PLLogView.this.onKeyEvent(event);
            }
        });
        // Keys consumed by this view
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the unit ID is empty once dashes are removed, or when any of three marker files
     * exists in the DATA or FILES folder; false otherwise. Example: an ID of "---" counts as
     * empty.
     */
    private boolean isAndroidSettingsAvailable() {
        if (StringUtils.isEmpty(StringUtils.replaceChars(PLCredentials.getPelnoRoID(), "-", ""))) {
            // Available by default for non-registered units
            return true;
        } else if (PLStorage.getFile(PLStorageFolderConstants.DATA, "adb.dat").exists()) {
            return true;
        } else if (PLStorage.getFile(PLStorageFolderConstants.DATA, "androidsettings.dat").exists()) {
            return true;
        } else if (PLStorage.getFile(PLStorageFolderConstants.FILES, "androidsettings.dat").exists()) {
            return true;
        }
        return false;
    }

    /**
     * Flips between APPLICATION and SYSTEM, updates tab visibility, then steps the kind back if
     * its tab was just hidden. The PLAY check runs before the NETWORK check, so if stepping back
     * from PLAY lands on NETWORK, the second check can step back again.
     */
    private void toggleSource() {
        source = getSource() == PLLogSourceConstants.APPLICATION ? PLLogSourceConstants.SYSTEM : PLLogSourceConstants.APPLICATION;
        reloadSource();
        if (kind == PLLog.EntryKind.PLAY && lblTabPlay.getVisibility() != View.VISIBLE) {
            kind = kind.previous();
        }
        if (kind == PLLog.EntryKind.NETWORK && lblTabNetwork.getVisibility() != View.VISIBLE) {
            kind = kind.previous();
        }
        reloadKind();
        reloadList();
    }

    /**
     * The network and play tabs exist only for the application source. The F11 caption names the
     * source that a toggle would switch to.
     */
    private void reloadSource() {
        lblFKey11.setText(getString(getSource() == PLLogSourceConstants.APPLICATION ? R.string.LogFKey11Sys : R.string.LogFKey11App));
        lblTabNetwork.setVisibility(getSource() == PLLogSourceConstants.APPLICATION ? View.VISIBLE : View.GONE);
        lblTabPlay.setVisibility(getSource() == PLLogSourceConstants.APPLICATION ? View.VISIBLE : View.GONE);
    }

    /**
     * DEBUG and INFO never have a tab. PLAY and NETWORK follow their tab's visibility, and every
     * other kind counts as visible.
     */
    private boolean isVisible(final PLLog.EntryKind kind) {
        if (kind == null) {
            return false;
        }
        switch (kind) {
            case DEBUG:
            case INFO:
                return false;
            case PLAY:
                return lblTabPlay.getVisibility() == View.VISIBLE;
            case NETWORK:
                return lblTabNetwork.getVisibility() == View.VISIBLE;
            default:
                return true;
        }
    }

    /**
     * Walks backwards through kind.previous() until it finds a visible kind. Reaching the start
     * returns null.
     */
    private PLLog.EntryKind previous(PLLog.EntryKind kind) {
        if (kind != null) {
            while ((kind = kind.previous()) != null) {
                if (isVisible(kind)) {
                    return kind;
                }
            }
        }
        return kind;
    }

    /**
     * Walks forwards through kind.next() until it finds a visible kind. Reaching the end returns
     * null.
     */
    private PLLog.EntryKind next(PLLog.EntryKind kind) {
        if (kind != null) {
            while ((kind = kind.next()) != null) {
                if (isVisible(kind)) {
                    return kind;
                }
            }
        }
        return kind;
    }

    /**
     * Resolved once, on first use, from the unit type: the one type tested here starts on SYSTEM,
     * and every other type starts on APPLICATION.
     */
    private PLLogSourceConstants getSource() {
        if (source == null) {
            if (UnitTypeConstants.getUnitType() == UnitTypeConstants.VOXICON) {
                source = PLLogSourceConstants.SYSTEM;
            } else {
                source = PLLogSourceConstants.APPLICATION;
            }
        }
        return source;
    }

    public static PLLogView getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * Joins the names of the background workers with ", " into the workers text. An empty set, or
     * any exception, yields null.
     */
    private String getWorkersVal() {
        try {
            final Set<BackgroundWorker> val = PLResponse.getInstance().getBackgroundWorkers();
            if (!SetEx.isEmpty(val)) {
                return getResources().getString(R.string.LogStatusWorkers, StringUtils.join(ListsEx.transform(val, worker -> worker.name), ", "));
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A null value empties the text and hides the label. Exceptions are swallowed and leave the
     * label unchanged.
     */
    private void reloadWorkers() {
        try {
            final String val = getWorkersVal();
            Log.d(TAG, "Workers : " + StringUtils.trimToEmpty(val));
            lblStatusWorkers.setText(val);
            lblStatusWorkers.setVisibility(!StringUtils.isEmpty(val) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
        }
    }
    //endregion Listeners and Methods
}
