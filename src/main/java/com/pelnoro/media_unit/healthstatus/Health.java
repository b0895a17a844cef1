/*
 * Runs a device health and start-up sequence as a chain of steps on the executor from the Job base
 * class. Each step sets an _ENTER status, starts a child job, and in that job's ready callback
 * sets the matching _EXIT status and queues the next step, so the steps run strictly one after
 * another. Every status change is sent to the OnStatusChanged and OnChanged listener sets, and the
 * public quick flag skips most steps. After the network check, after sync and after the update
 * step, isRestartNecessary can divert the chain to restart(), which holds status at RESTARTING and
 * later runs the chain again from go1. The run ends in go11, which sets DONE, releases the wake
 * and wifi locks and calls onReadyPending.
 */
package com.pelnoro.media_unit.healthstatus;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.PLSyncJobStatusConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.DatabeatAuthJob;
import com.pelnoro.media_unit.objects.NetworkListener;
import com.pelnoro.media_unit.objects.PLActivationCode;
import com.pelnoro.media_unit.objects.PLAssets;
import com.pelnoro.media_unit.objects.PLClearStaleCacheJob;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLPlaybackCatchupJob;
import com.pelnoro.media_unit.objects.PLReportJob;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLSyncLoaderJob;
import com.pelnoro.media_unit.objects.PLUpdateAppsJob;
import com.pelnoro.media_unit.objects.PLUpdateJob;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.InstallWebCertsJob;
import com.pelnoro.media_unit.utils.NTPInitialJob;
import com.pelnoro.media_unit.utils.NTPJob;
import com.pelnoro.media_unit.utils.NTPOffsetJob;
import com.pelnoro.media_unit.utils.NTPService;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLExternalStorage;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLStoragePurger;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PLSystemBaseAPI;
import com.pelnoro.media_unit.utils.PLUpdateVerifier;
import com.pelnoro.media_unit.utils.WakeLockUtils;
import com.pelnoro.media_unit.utils.WifiLockUtils;
import com.pelnoro.media_unit.utils.web.WebCacheWarmUpJob;
import com.pelnoro.media_unit.utils.web.WebConnectJob;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DatabeatUtils;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.OnInfoListener;
import com.pelnoro.shared.objects.OnInfoListeners;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.OnStatusChangedListener;
import com.pelnoro.shared.objects.OnStatusChangedListeners;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.TimeComponents;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Several fields are static (isNetIgnored, busy), so every Health instance shares them, while
 * restart counters, locks and step results belong to each instance.
 */
public class Health extends Job<Health> {
    private static final String TAG = Health.class.getName();

    /**
     * Read at run time by getMaxRestartCount, by the offline check in go2, by isRestartNecessary
     * and by the network-info timeout, so setting it makes a missing network stop causing
     * restarts.
     */
    public static boolean isNetIgnored = false;

    /**
     * When true, the chain still runs the ID, wifi-lock, web-certs, web-cache, network-info,
     * data-load, license-import, purge-cache and catch-up steps. It skips the other steps and the
     * delayed report in go11. restart() sets it back to false, so the next run after a restart is
     * a full run.
     */
    public boolean quick = false;
    public String id;

    /**
     * Starts true and is cleared only in two places: at once by restart(), or 5 s after the DONE
     * status in go11. Because it is static, isBusy() reports on the most recent run of any
     * instance.
     */
    private static boolean busy = true;

    /**
     * Plain-HTTP and HTTPS addresses of the same host, used by go5 and go6. These probes only
     * record their outcome in http and https1 and never stop the chain.
     */
    private static final String mHTTP1 = "http://www.google.com";
    private static final String mHTTPS1 = "https://www.google.com";

    /**
     * The wake lock is taken in go1 and the wifi lock in taskWifiLock. Both are released and set
     * to null only in go11, so they are held for the whole run.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public static boolean isBusy(){
        return busy;
    }

    /**
     * Counts go2 passes that found no network and did not need a mandatory restart. Only shown
     * code can change it, because it is private, and that code only ever increments it, so the
     * count builds up across restarts of one instance.
     */
    private int restartCount = 0;
    private int restartTimeout = 0;

    public int getRestartCount() {
        return restartCount;
    }

    /**
     * Returns the offline restart limit. A result of 0 turns off the count clause in
     * isRestartNecessary, which happens when isNetIgnored is set or the nonet.dat marker file
     * exists. Otherwise the limit comes from the networkWaits experimental option when that option
     * is non-empty, and from the HealthStatusMaxRestartCount resource when it is not.
     */
    public int getMaxRestartCount(){
        if (isNetIgnored)
            return 0;

        if (PLStorage.getFile(PLStorageFolderConstants.DATA, "nonet.dat").exists())
            return 0;

        // The option is looked up twice: first as a string to test that it is present, and again
        // as an int for the value.
        if (!StringUtils.isEmpty(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("networkWaits")))
            return PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("networkWaits");

        return ResourcesEx.getInteger(R.integer.HealthStatusMaxRestartCount);
    }

    public Context getContext() {
        return ApplicationEx.getInstance().getApplicationContext();
    }

    /**
     * Set in go2 from the network job and read by the restart checks and by restart() to decide
     * whether to watch for connectivity.
     */
    public boolean isConnected = false;
    public NetworkManagerEx.NetworkInfoEx networkInfo;
    public Date restartDate;
    private NetworkListener networkListener;

    /**
     * Starts at INITIALIZING, which is what first() returns, and is written only through
     * setStatus, so every change reaches the listeners.
     */
    public HealthStatusConstants status = HealthStatusConstants.first();
    public OnInfoListeners<Health> OnInfoListenersOnUI = new OnInfoListeners<>(true);
    public OnChangedListeners<Health> OnChangedListenersOnUI = new OnChangedListeners<>(true);
    public OnStatusChangedListeners<Health> OnStatusChangedListenersOnUI = new OnStatusChangedListeners<>(true);

    /**
     * Hold the results of the three web probes. success and executed stay false when the matching
     * step is skipped in quick mode.
     */
    public HealthStatusObject http = new HealthStatusObject();
    private final HealthStatusObject https1 = new HealthStatusObject();
    private final HealthStatusObject https2 = new HealthStatusObject();

    /**
     * Restart entry point. restart() posts it on the UI thread with a delay, and restartNow()
     * posts it at once.
     */
    private final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy first, so a delayed post and an immediate post cannot
            // both start a new run.
            ThreadEx.removeCallbacks(restartRunnable);
            setStatus(HealthStatusConstants.first());

            if(networkListener != null){
                networkListener.stop();
                networkListener = null;
            }
            // Clearing restartDate is what makes isRestarting() report false again.
            restartDate = null;

            // Marks the job as pending again before go1 is queued, so that the final
            // onReadyPending call in go11 applies to this new run.
            isPending = true;
            getExecutor().execute(Health.this::go1);
        }
    };

    @Override
    protected void go1() {
        // Partial wake lock with a 20000 ms timeout, so it lapses by itself even if go11 is never
        // reached.
        wakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK, "pelnoro:launcher:keepalive", 20000);

        Log.d(TAG, "go1");

        if (quick) {
            getExecutor().execute(this::afterWarmup);
            return;
        }

        Log.d(TAG, "go1.1");
        setStatus(HealthStatusConstants.WARMUP_ENTER);
        // Warm-up is a fixed 2 s pause on the executor thread between WARMUP_ENTER and
        // WARMUP_EXIT.
        SystemClock.sleep(2000);
        

        Log.d(TAG, "go1.2");
        setStatus(HealthStatusConstants.WARMUP_EXIT);
        getExecutor().execute(this::afterWarmup);
    }

    protected void afterWarmup() {
        taskInitialTime();
    }

    /**
     * Runs the same initial-time step as afterWarmup.
     */
    private void go1acc() {
        Log.d(TAG, "go1acc");
        taskInitialTime();
    }

    /**
     * Runs the initial time job, then taskTimeOffset. It sends an extra OnChanged event when the
     * job is ready but does not set INITIALTIME_EXIT; taskTimeOffset sets that status.
     */
    private void taskInitialTime() {
        Log.d(TAG, "go1a");

        if (quick) {
            getExecutor().execute(this::taskTimeOffset);
            return;
        }

        Log.d(TAG, "go1a.1");
        setStatus(HealthStatusConstants.INITIALTIME_ENTER);
        NTPInitialJob job = new NTPInitialJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<NTPInitialJob>() {
            @Override
            public void onReady(NTPInitialJob _job) {
                Log.d(TAG, "go1a.2");

                OnChangedListenersOnUI.onChanged(Health.this);

                getExecutor().execute(() -> taskTimeOffset());
            }
        });
        job.go();
    }
    /**
     * Runs the time-offset job. It reuses INITIALTIME_ENTER and sets INITIALTIME_EXIT when done,
     * so the two time jobs show up as a single status pair.
     */
    private void taskTimeOffset() {
        Log.d(TAG, "go1aaa");

        if (quick) {
            getExecutor().execute(this::taskPelnoroId);
            return;
        }

        Log.d(TAG, "go1a.1");
        setStatus(HealthStatusConstants.INITIALTIME_ENTER);
        NTPOffsetJob job = new NTPOffsetJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<NTPJob>() {
            @Override
            public void onReady(NTPJob _job) {
                Log.d(TAG, "go1a.2");

                setStatus(HealthStatusConstants.INITIALTIME_EXIT);
                getExecutor().execute(() -> taskPelnoroId());
            }
        });
        job.go();
    }

    /**
     * The ID step ignores quick and always runs, so id is filled in on every run.
     */
    private void taskPelnoroId() {
        Log.d(TAG, "go1b.1");
        setStatus(HealthStatusConstants.ID_ENTER);
        PelnoroIdJob job = new PelnoroIdJob();
        job.OnBusyListeners.add(new OnReadyListener<PelnoroIdJob>() {
            @Override
            public void onReady(PelnoroIdJob _job) {
                Log.d(TAG, "go1b.2");
                Log.d(getClass().getName(), "PelnoRo ID found: " + PelnoroIdJob.value);
                // id is copied from the job's static value, not from the callback argument.
                id = PelnoroIdJob.value;
                setStatus(HealthStatusConstants.ID_EXIT);
                getExecutor().execute(() -> taskInstallationVerifier());
            }
        });
        job.go();
    }

    public PLUpdateVerifier updateVerifier;

    /**
     * The verifier is kept in a public field because isRestartMandatory reads its isSuccess result
     * later.
     */
    private void taskInstallationVerifier() {
        Log.d(TAG, "go1bb");

        if (quick) {
            getExecutor().execute(this::taskStaleCacheClear);
            return;
        }

        Log.d(TAG, "go1bb.1");
        setStatus(HealthStatusConstants.INSTALLATION_VERIFIER_ENTER);
        updateVerifier = new PLUpdateVerifier();
        updateVerifier.OnBusyListeners.add(new OnReadyListener<PLUpdateVerifier>() {
            @Override
            public void onReady(PLUpdateVerifier _job) {
                Log.d(TAG, "go1bb.2");
                setStatus(HealthStatusConstants.INSTALLATION_VERIFIER_EXIT);
                getExecutor().execute(() -> taskStaleCacheClear());
            }
        });
        updateVerifier.go();
    }

    private void taskStaleCacheClear() {
        if (quick) {
            getExecutor().execute(this::taskWifiLock);
            return;
        }

        setStatus(HealthStatusConstants.STALE_CACHE_CLEAR_ENTER);
        PLClearStaleCacheJob job = new PLClearStaleCacheJob();
        // The stale-cache, assets, web-certs and web-cache jobs all get the same 2-minute timeout,
        // 2 * 60 * 1000 = 120000 ms.
        job.timeout = 2 * 60 * 1000;
        job.OnBusyListeners.add(new OnReadyListener<PLClearStaleCacheJob>() {
            @Override
            public void onReady(PLClearStaleCacheJob _job) {
                setStatus(HealthStatusConstants.STALE_CACHE_CLEAR_EXIT);
                getExecutor().execute(() -> taskWifiLock());
            }
        });
        job.go();
    }

    /**
     * Creates the wifi lock only if none is held yet. Any failure is printed and the chain goes on
     * without the lock, so a missing wifi service never stops the run.
     */
    private void taskWifiLock() {
        Log.d(TAG, "go1d");
        try {
            if (wifiLock == null) {
                Context appContext = ApplicationEx.getInstance().getApplicationContext();
                WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Keeping wifi lock during health status.");
                    // With reference counting off, the single release in go11 frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    wifiLock.acquire();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getExecutor().execute(this::afterWifiLock);
    }

    private void afterWifiLock() {
        getExecutor().execute(()-> taskAssets());
    }

    private void taskAssets() {
        if (quick) {
            getExecutor().execute(this::taskWebCerts);
            return;
        }

        Log.d(TAG, "go1ee.1");
        setStatus(HealthStatusConstants.ASSETS_ENTER);
        PLAssets assets = new PLAssets();
        assets.timeout = 2 * 60 * 1000;
        assets.OnBusyListeners.add(new OnReadyListener<PLAssets>() {
            @Override
            public void onReady(PLAssets _job) {
                Log.d(TAG, "go1ee.2");
                setStatus(HealthStatusConstants.ASSETS_EXIT);
                getExecutor().execute(() -> taskWebCerts());
            }
        });
        assets.go();
    }

    private void taskWebCerts() {
        Log.d(TAG, "go1eee.1");
        setStatus(HealthStatusConstants.WEBCERTS_ENTER);
        InstallWebCertsJob job = new InstallWebCertsJob();
        job.timeout = 2 * 60 * 1000;
        job.OnBusyListeners.add(new OnReadyListener<InstallWebCertsJob>() {
            @Override
            public void onReady(InstallWebCertsJob _job) {
                Log.d(TAG, "go1eee.2");
                setStatus(HealthStatusConstants.WEBCERTS_EXIT);
                getExecutor().execute(Health.this::taskWebCacheWarmUp);
            }
        });
        job.go();
    }

    private void taskWebCacheWarmUp() {
        Log.d(TAG, "go1eee.1");
        setStatus(HealthStatusConstants.WEBCACHE_WARMUP_ENTER);
        WebCacheWarmUpJob job = new WebCacheWarmUpJob();
        job.timeout = 2 * 60 * 1000;
        job.OnBusyListeners.add(new OnReadyListener<WebCacheWarmUpJob>() {
            @Override
            public void onReady(WebCacheWarmUpJob _job) {
                Log.d(TAG, "go1eee.2");
                setStatus(HealthStatusConstants.WEBCACHE_WARMUP_EXIT);
                getExecutor().execute(() -> afterWebCacheWarmUp());
            }
        });
        job.go();
    }

    private void afterWebCacheWarmUp() {
        getExecutor().execute(this::go2);
    }

    /**
     * Network check. It stores networkInfo and isConnected, shares a non-empty IP with
     * NetworkListener, and then decides whether to restart or continue to go3.
     */
    protected void go2() {
        Log.d(TAG, "go2.1");
        setStatus(HealthStatusConstants.NETWORK_INFO_ENTER);
        NetworkInfoJob job = new NetworkInfoJob();
        job.OnBusyListeners.add(new OnReadyListener<NetworkInfoJob>() {
            @Override
            public void onReady(NetworkInfoJob _job) {
                Log.d(TAG, "go2.2");
                networkInfo = _job.networkInfo;
                isConnected = _job.isConnected();
                if (networkInfo != null && !StringUtils.isEmpty(networkInfo.ip))
                    NetworkListener.setIpAddress(networkInfo.ip);

                setStatus(HealthStatusConstants.NETWORK_INFO_EXIT);

                // Offline handling. A mandatory restart is taken first and does not touch the
                // counter. Otherwise restartCount is incremented and then checked against the
                // limit. Example with a limit of 3: offline passes one to three give counts 1 to
                // 3, each of which is ≤ 3, so each restarts. The fourth pass gives 4, so the chain
                // continues offline.
                if (!isNetIgnored && !_job.isConnected()) {
                    if (isRestartMandatory()){
                        // restart() runs on the UI thread, and returning here ends this pass of
                        // the chain. The chain only resumes through restartRunnable.
                        ThreadEx.runOnUIThread(Health.this::restart);
                        return;
                    }
                    restartCount++;
                    if (isRestartNecessary()){
                        ThreadEx.runOnUIThread(Health.this::restart);
                        return;
                    }
                }
                getExecutor().execute(() -> go3());
            }
        });
        // Set after the listener is added: a 3000 ms timeout when the network is ignored, 15000 ms
        // otherwise.
        job.timeout = isNetIgnored ? 3000 : 15000;
        job.go();
    }

    protected void go3() {
        go4();
    }

    private void go4() {
        if (quick) {
            Log.d(TAG, "go4.0");
            getExecutor().execute(this::go5);
            return;
        }

        Log.d(TAG, "go4.1");
        setStatus(HealthStatusConstants.DATETIME_ENTER);
        NTPJob job = new NTPJob();
        job.OnBusyListeners.add(new OnReadyListener<NTPJob>() {
            @Override
            public void onReady(NTPJob _job) {
                Log.d(TAG, "go4.2");

                // A time of 0 or less counts as no result, and the chain goes straight on to go5.
                if (_job.time > 0) {
                    ThreadEx.runOnUIThread(() -> NTPService.getInstance().onDateTime(_job.time, true));
                    Log.d(TAG, "Date/time found: " + _job.time);
                    // The time is handed to NTPService on the UI thread. DATETIME_EXIT and go5 are
                    // then scheduled on the executor with a 2000 ms delay.
                    ThreadEx.runOnExecutor(getExecutor(), new Runnable() {
                        @Override
                        public void run() {
                            setStatus(HealthStatusConstants.DATETIME_EXIT);
                            getExecutor().execute(() -> go5());
                        }
                    }, 2000);
                } else {
                    Log.d(TAG, "No date/time found");
                    setStatus(HealthStatusConstants.DATETIME_EXIT);
                    getExecutor().execute(() -> go5());
                }
            }
        });
        job.go();
    }

    private void go5() {
        if (quick) {
            getExecutor().execute(this::go6);
            return;
        }

        Log.d(TAG, "go5.1");
        setStatus(HealthStatusConstants.HTTP_ENTER);
        WebConnectJob job = new WebConnectJob(mHTTP1);
        job.OnBusyListeners.add(new OnReadyListener<WebConnectJob>() {
            @Override
            public void onReady(WebConnectJob _job) {
                Log.d(TAG, "go5.2");
                http.success = _job.isSuccess;
                http.executed = true;
                setStatus(HealthStatusConstants.HTTP_EXIT);
                getExecutor().execute(() -> go6());
            }
        });
        job.go();
    }

    private void go6() {
        if (quick) {
            getExecutor().execute(this::go7);
            return;
        }

        Log.d(TAG, "go6.1");
        setStatus(HealthStatusConstants.HTTPS1_ENTER);
        WebConnectJob job = new WebConnectJob(mHTTPS1);
        job.OnBusyListeners.add(new OnReadyListener<WebConnectJob>() {
            @Override
            public void onReady(WebConnectJob _job) {
                Log.d(TAG, "go6.2");
                https1.success = _job.isSuccess;
                https1.executed = true;
                setStatus(HealthStatusConstants.HTTPS1_EXIT);
                getExecutor().execute(() -> go7());
            }
        });
        job.go();
    }

    private void go7() {
        if (quick) {
            getExecutor().execute(this::taskDataLoad);
            return;
        }

        Log.d(TAG, "go7.1");
        setStatus(HealthStatusConstants.HTTPS2_ENTER);
        // The third probe targets the configured ping URL, not a fixed address.
        WebConnectJob job = new WebConnectJob(PLConfig.getPingUrl());
        job.OnBusyListeners.add(new OnReadyListener<WebConnectJob>() {
            @Override
            public void onReady(WebConnectJob _job) {
                Log.d(TAG, "go7.2");
                https2.success = _job.isSuccess;
                https2.executed = true;
                setStatus(HealthStatusConstants.HTTPS2_EXIT);
                getExecutor().execute(() -> taskDataLoad());
            }
        });
        job.go();
    }

    /**
     * Loads sync data and never checks quick, so it runs in quick mode as well.
     */
    private void taskDataLoad() {
        Log.d(TAG, "go8a.1");
        setStatus(HealthStatusConstants.DATA_LOAD_ENTER);
        PLSyncLoaderJob job = new PLSyncLoaderJob();
        job.OnBusyListeners.add(new OnReadyListener<PLSyncLoaderJob>() {
            @Override
            public void onReady(PLSyncLoaderJob _job) {
                Log.d(TAG, "go8a.2");
                setStatus(HealthStatusConstants.DATA_LOAD_EXIT);
                getExecutor().execute(Health.this::taskExternalStorageVerifier);
            }
        });
        job.go();
    }

    /**
     * The validator's own result is not read here. The callback only logs what PLExternalStorage
     * reports afterwards.
     */
    private void taskExternalStorageVerifier() {
        if (quick) {
            getExecutor().execute(this::taskDatabeatLicenseImport);
            return;
        }

        Log.d(TAG, "go8aa.1");
        setStatus(HealthStatusConstants.EXTERNAL_STORAGE_VERIFIER_ENTER);
        PLExternalStorageValidator job = new PLExternalStorageValidator();
        job.OnBusyListeners.add(new OnReadyListener<PLExternalStorageValidator>() {
            @Override
            public void onReady(PLExternalStorageValidator _job) {
                Log.d(TAG, "go8aa.2");
                Log.d(TAG, String.format("External storage, allowed=%s, available=%s", PLExternalStorage.isAllowed(), PLExternalStorage.isAvailable()));
                setStatus(HealthStatusConstants.EXTERNAL_STORAGE_VERIFIER_EXIT);
                getExecutor().execute(Health.this::taskDatabeatLicenseImport);
            }
        });
        job.go();
    }

    /**
     * License import runs whatever the value of quick.
     */
    private void taskDatabeatLicenseImport() {
        // Skipped unless UnitTypeConstants.isDatabeat() is true, the client is not yet authed and
        // no fetch has been started. licenceFetchCalled is static on ActivityMain, so once set it
        // skips this step on every later run.
        if(!UnitTypeConstants.isDatabeat() || DatabeatAuthJob.isAuthed() || ActivityMain.licenceFetchCalled){
            getExecutor().execute(this::taskSyncJob);
            return;
        }else{
            Log.d("taskDatabeatLicenseImport", "Databeat client not authed, fetching license from file");
        }

        // A legacy license file goes straight to activation, scheduled on the UI thread after 2000
        // ms, without the broadcast fetch.
        if(DatabeatAuthJob.legacyLicenceFileExists()) {
            ThreadEx.runOnUIThread(Health.this::taskDatabeatActivation, 2000L);
            return;
        }

        Log.d("taskDatabeatLicenseImport", "Failed to fetch license from file, using broadcast");

        setStatus(HealthStatusConstants.DATABEAT_LICENSE_FETCH_ENTER);
        // The flag is set before the asynchronous request, so a restart that happens while the
        // request is still in flight will not send a second one.
        ActivityMain.licenceFetchCalled = true;
        PLSystemBaseAPI.getDatabeatLicenseKey(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("taskDatabeatLicenseImport", "Response received: " + s);
                setStatus(HealthStatusConstants.DATABEAT_LICENSE_FETCH_EXIT);
                // A null key purges the app data and moves on to sync without activation. Any
                // other value is followed by activation on the UI thread after 2 s.
                if(s == null){
                    Log.d(TAG, "Failed fetching key");
                    DatabeatUtils.purgeApp();

                    getExecutor().execute(Health.this::taskSyncJob);
                    return;
                }else{
                    ThreadEx.runOnUIThread(Health.this::taskDatabeatActivation, 2000L);
                }
            }
        });

    }

    /**
     * Always purges the app data before starting the auth job, then continues to taskSyncJob
     * whatever the auth result is.
     */
    private void taskDatabeatActivation(){
        DatabeatUtils.purgeApp();
        setStatus(HealthStatusConstants.DATABEAT_AUTH_ENTER);
        DatabeatAuthJob job = new DatabeatAuthJob();
        job.OnBusyListeners.add(new OnReadyListener<DatabeatAuthJob>() {
            @Override
            public void onReady(DatabeatAuthJob databeatAuthJob) {
                Log.d(TAG, "taskDatabeatActivation done");
                setStatus(HealthStatusConstants.DATABEAT_AUTH_EXIT);
                getExecutor().execute(Health.this::taskSyncJob);
            }
        });

        job.go();
    }

    /**
     * Public, because isRestartMandatory inspects sync.data.status and passes sync to
     * PLSyncJob.getActiveData.
     */
    public PLSyncJob sync;

    private void taskSyncJob() {
        if(quick) {
            getExecutor().execute(this::go9);
            return;
        }

        Log.d(TAG, "go8.1");
        sync = new PLSyncJob();
        // health = true tells PLSyncJob that this sync is being run from the health sequence.
        sync.health = true;
        setStatus(HealthStatusConstants.SYNC_ENTER);
        // Passes each info message from sync on to this object's UI info listeners, so anyone
        // watching Health also sees the sync progress text.
        sync.OnInfoListenersOnUI.add(new OnInfoListener<PLSyncJob>() {
            @Override
            public void onInfo(String _value) {
                OnInfoListenersOnUI.onInfo(_value);
            }
        });
        // The purged flag allows at most one purge per sync job, at the first DOWNLOADING_ENTER
        // status. The purge happens only if the purger both allows it and requires it, and it is
        // given the sync's active data.
        sync.OnStatusChangedListeners.add(new OnStatusChangedListener<PLSyncJob>() {
            private boolean purged = false;

            @Override
            public void onStatusChanged(PLSyncJob _job) {
                if (_job.status == PLSyncJobStatusConstants.DOWNLOADING_ENTER && !purged) {
                    purged = true;
                    if (PLStoragePurger.canPurge() && PLStoragePurger.isPurgeRequired()) {
                        PLStoragePurger.purgeCache(PLSyncJob.getActiveData(_job));
                    }
                }
            }
        });
        sync.OnBusyListeners.add(new OnReadyListener<PLSyncJob>() {
            @Override
            public void onReady(PLSyncJob _job) {
                Log.d(TAG, "go8.2");
                setStatus(HealthStatusConstants.SYNC_EXIT);
                getExecutor().execute(() -> go9());
            }
        });
        sync.goPending();

    }

    public PLUpdateJob updater;

    /**
     * Update step. When no update source is available, it only runs the restart check, so a failed
     * or empty sync can still trigger a restart here.
     */
    private void go9() {
        if (quick) {
            getExecutor().execute(this::go10);
            return;
        }

        if (!PLUpdateJob.isAnyUpdatingAvailable()) {
            if (isRestartNecessary()){
                ThreadEx.runOnUIThread(Health.this::restart);
                return;
            }

            getExecutor().execute(this::go10);
            return;
        }

        updater = new PLUpdateJob();
        setStatus(HealthStatusConstants.UPDATE_ENTER);
        OnChangedListenersOnUI.onChanged(this);
        try {
            // Any exception while reading the experimental options is ignored, and downgrade then
            // stays at the updater's default setting.
            if (PLResponse.getInstance().getExperimentalOptions().getBool("allowUnsafeDowngrade"))
                updater.setAllowUnsafeDowngrade(true);
        } catch (Exception e) {
            // ignore
        }
        updater.OnBusyListeners.add(new OnReadyListener<PLUpdateAppsJob>() {
            @Override
            public void onReady(PLUpdateAppsJob _job) {
                // When an install is pending, status stays at UPDATE_INSTALLING for 10000 ms if
                // PLSystemAPI is available and 5000 ms if not. Only then is UPDATE_EXIT set and
                // the restart check run. Both branches end with the same check before go10.
                if(_job.isUpdatePending()) {
                    getExecutor().execute(() -> {
                        setStatus(HealthStatusConstants.UPDATE_INSTALLING);

                        ThreadEx.runOnExecutor(getExecutor(), new Runnable() {
                            @Override
                            public void run() {
                                setStatus(HealthStatusConstants.UPDATE_EXIT);
                                if (isRestartNecessary()){
                                    ThreadEx.runOnUIThread(Health.this::restart);
                                    return;
                                }

                                getExecutor().execute(() -> go10());
                            }
                        }, PLSystemAPI.isAvailable() ? 10000 : 5000);
                    });
                }else{
                    setStatus(HealthStatusConstants.UPDATE_EXIT);
                    if (isRestartNecessary()){
                        ThreadEx.runOnUIThread(Health.this::restart);
                        return;
                    }

                    getExecutor().execute(() -> go10());
                }
            }
        });
        updater.goPending();
    }

    /**
     * Starts a report job and waits for its UI-thread ready callback before the cache purge.
     */
    private void go10() {
        if (quick) {
            getExecutor().execute(this::taskPurgeCache);
            return;
        }

        setStatus(HealthStatusConstants.REPORTING_ENTER);
        PLReportJob job = new PLReportJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<PLReportJob>() {
            @Override
            public void onReady(PLReportJob _job) {
                setStatus(HealthStatusConstants.REPORTING_EXIT);
                getExecutor().execute(() -> taskPurgeCache());
            }
        });
        job.goPending();
    }

    /**
     * Unconditional purge with no arguments, unlike the one in the sync step that is given the
     * active data.
     */
    private void taskPurgeCache() {
        PLStoragePurger.purgeCache();
        getExecutor().execute(this::taskCatchUp);
    }

    /**
     * Catch-up runs only when the active response gives a sync start time. A null start time goes
     * straight to go11 with no CATCHING_UP statuses.
     */
    private void taskCatchUp() {
        TimeComponents syncStartTime = PLResponse.getSyncStartTime();
        if (syncStartTime == null) {
            getExecutor().execute(this::go11);
            return;
        }

        setStatus(HealthStatusConstants.CATCHING_UP_ENTER);
        catchupJob = new PLPlaybackCatchupJob(syncStartTime);
        catchupJob.OnBusyListenersOnUI.add(new OnReadyListener<PLPlaybackCatchupJob>() {
            @Override
            public void onReady(PLPlaybackCatchupJob _job) {
                setStatus(HealthStatusConstants.CATCHING_UP_EXIT);
                getExecutor().execute(() -> go11());
            }
        });
        catchupJob.goPending();
    }

    public PLPlaybackCatchupJob catchupJob;
    /**
     * Final step: it schedules busy = false 5 s later, sets DONE, queues a second report 2 s later
     * on full runs only, releases both locks and completes the job.
     */
    private void go11() {
        ThreadEx.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 5000);

        Log.d(getClass().getName(), "Done");
        setStatus(HealthStatusConstants.DONE);
        Log.d(getClass().getName(), "Done.2");

        if(!quick) {
            ThreadEx.runOnBackgroundThread(() -> new PLReportJob().goPending(), 2000);
        }

        Log.d(getClass().getName(), "Done.3");

        WifiLockUtils.release(wifiLock);
        wifiLock = null;

        WakeLockUtils.release(wakeLock);
        wakeLock = null;
        Log.d(getClass().getName(), "Done.4");
        onReadyPending();
    }

    /**
     * Has an effect only while status is RESTARTING, because restartNow ignores every other
     * status.
     */
    public void resume(){
        restartNow();
    }

    /**
     * Cuts a restart wait short: it removes the delayed restartRunnable and posts it at once.
     * Setting restartDate to now keeps isRestarting() true until the runnable clears it.
     */
    private void restartNow(){
        if (status != HealthStatusConstants.RESTARTING)
            return;

        restartDate = new Date();
        restartTimeout = 0;
        networkInfo = null;
        ThreadEx.removeCallbacks(restartRunnable);
        ThreadEx.runOnUIThread(restartRunnable);
    }

    /**
     * Schedules a new run and does nothing while already RESTARTING, so repeated calls from the
     * checkpoints do not stack up.
     */
    public void restart(){
        if(status == HealthStatusConstants.RESTARTING)
            return;

        restartTimeout = ResourcesEx.getInteger(R.integer.HealthStatusInterval);
        // after 10 minutes of uptime, wait at least one minute before restarting
        long msUptime = SystemClock.elapsedRealtime();
        // Example: an interval of 30000 ms with 15 minutes of uptime gives max(30000, 60000) =
        // 60000 ms. With 5 minutes of uptime the interval stays at 30000 ms.
        if(msUptime > 600000)
            restartTimeout = Math.max(restartTimeout, 60000);
        // restartDate records when restartRunnable is due to fire, so it can be shown or read
        // through isRestarting().
        restartDate = new Date(new Date().getTime() + restartTimeout);
        ThreadEx.removeCallbacks(restartRunnable);
        // Clears busy at once and turns quick off, so the scheduled run will be a full run.
        busy = false;
        quick = false;
        setStatus(HealthStatusConstants.RESTARTING);
        ThreadEx.runOnUIThread(restartRunnable, restartTimeout);
        // Listens for connectivity only when the last check was offline and no listener exists
        // yet. When a connection appears, restartNow starts the run without waiting for
        // restartTimeout.
        if(!isConnected && networkListener == null) {
            networkListener = new NetworkListener();
            networkListener.OnChangedListenersOnUI.add(new OnChangedListener<NetworkListener>() {
                private boolean pending = true;

                @Override
                public void onChanged(NetworkListener _listener) {
                    // The pending flag makes the listener trigger restartNow at most once, and
                    // only while status is still RESTARTING.
                    if (status == HealthStatusConstants.RESTARTING && pending && NetworkListener.isConnected()) {
                        if(networkListener != null){
                            networkListener.stop();
                            networkListener = null;
                        }
                        pending = false;
                        restartNow();
                    }
                }
            });
            networkListener.start();
        }
    }

    /**
     * Checks run in a fixed order and the first match decides. A failed installation verifier
     * returns false before any of the sync checks are reached. ERR_BAD_CONFIG and
     * ERR_DOES_NOT_EXIST always return true. ERR_AUTH_LOGIN returns true only when the stored
     * activation code is invalid, and otherwise falls through. After that, missing active data or
     * an empty list of active scheduled items also returns true.
     */
    public boolean isRestartMandatory(){
        // A missing PelnoRo ID always forces a restart, whatever the other checks say.
        if(StringUtils.isEmpty(PLCredentials.getPelnoRoID()))
            return true;

        if(updateVerifier != null && !updateVerifier.isSuccess)
            return false;

        if(sync != null){
            if(sync.data !=null && sync.data.status != null){
                switch (sync.data.status){
                    case ERR_BAD_CONFIG:
                    case ERR_DOES_NOT_EXIST:
                        return true;
                    case ERR_AUTH_LOGIN:
                        if(!PLActivationCode.isValid(PLActivationCode.getInstance()))
                            return true;
                }
            }
        }

        PLResponse activeData = PLSyncJob.getActiveData(sync);
        if (activeData == null) {
            return true;
        }

        if (CollectionsEx.isEmpty(activeData.getAllActiveScheduledItems3())) {
            return true;
        }

        return false;
    }

    /**
     * A mandatory restart takes precedence. Otherwise a restart happens only while offline, when
     * the network is not ignored and the limit is positive, for restartCount values from 0 up to
     * and including the limit.
     */
    private boolean isRestartNecessary(){
        if (isRestartMandatory()){
            return true;
        }

        return !isNetIgnored && !isConnected && getMaxRestartCount() > 0 && restartCount <= getMaxRestartCount();
    }

    /**
     * True from restart() until restartRunnable runs, including the time during which restartNow
     * is cutting the wait short.
     */
    public boolean isRestarting() {
        return restartDate != null;
    }

    /**
     * Listeners are notified synchronously. The calling thread, executor or UI, then pauses for 50
     * ms after each status change.
     */
    private void setStatus(HealthStatusConstants value) {
        status = value;
        OnStatusChangedListenersOnUI.onStatusChanged(this);
        OnChangedListenersOnUI.onChanged(this);

        SystemClock.sleep(50);
    }

    /**
     * Declaration order is the order of the sequence. first() and next() depend on it, so
     * inserting a constant moves every later step.
     */
    public enum HealthStatusConstants {
        INITIALIZING,
        WARMUP_ENTER,
        WARMUP_EXIT,
        STORAGE_ENTER,
        STORAGE_EXIT,
        INITIALTIME_ENTER,
        INITIALTIME_EXIT,
        ID_ENTER,
        ID_EXIT,
        INSTALLATION_VERIFIER_ENTER,
        INSTALLATION_VERIFIER_EXIT,
        STALE_CACHE_CLEAR_ENTER,
        STALE_CACHE_CLEAR_EXIT,
        ASSETS_ENTER,
        ASSETS_EXIT,
        WEBCERTS_ENTER,
        WEBCERTS_EXIT,
        WEBCACHE_WARMUP_ENTER,
        WEBCACHE_WARMUP_EXIT,
        NETWORK_INFO_ENTER,
        NETWORK_INFO_EXIT,
        DATETIME_ENTER,
        DATETIME_EXIT,
        HTTP_ENTER,
        HTTP_EXIT,
        HTTPS1_ENTER,
        HTTPS1_EXIT,
        HTTPS2_ENTER,
        HTTPS2_EXIT,
        DATA_LOAD_ENTER,
        DATA_LOAD_EXIT,
        EXTERNAL_STORAGE_VERIFIER_ENTER,
        EXTERNAL_STORAGE_VERIFIER_EXIT,
        DATABEAT_LICENSE_FETCH_ENTER,
        DATABEAT_LICENSE_FETCH_EXIT,
        DATABEAT_AUTH_ENTER,
        DATABEAT_AUTH_EXIT,
        SYNC_ENTER,
        SYNC_EXIT,
        UPDATE_ENTER,
        UPDATE_INSTALLING,
        UPDATE_EXIT,
        REPORTING_ENTER,
        REPORTING_EXIT,
        CATCHING_UP_ENTER,
        CATCHING_UP_EXIT,
        RESTARTING,
        DONE;

        /**
         * Returns INITIALIZING, which is the status a new or restarted run begins at.
         */
        public static HealthStatusConstants first() {
            return values()[0];
        }

        public static HealthStatusConstants last() {
            return values()[values().length - 1];
        }

        /**
         * Steps to the following constant by ordinal and returns null after DONE, which is the
         * last constant.
         */
        public HealthStatusConstants next() {
            return equals(last()) ? null : values()[ordinal() + 1];
        }
    }

    /**
     * Records the result of one web probe: executed is set once the probe has finished, and
     * success is that probe's own result.
     */
    public static class HealthStatusObject {
        boolean success;
        boolean executed;
    }
}
