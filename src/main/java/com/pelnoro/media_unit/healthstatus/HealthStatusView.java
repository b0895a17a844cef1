/*
 * Renders the device's startup health run on screen: a status line, a progress indicator, network
 * details, a restart countdown and an error panel with a QR code. A Health object drives the view.
 * setObject subscribes it to the object's change, busy and info events and to config changes.
 * onChanged then steps a local cursor through every intermediate status, so each stage's label and
 * side effects run in order even when events skip stages. When a run finishes or restarts,
 * reloadError picks one error condition by priority and renders it through setError; clearErrorEnd
 * hides the QR panel only if that pass set no error. Sync and update jobs are observed while their
 * stages are active and feed a shared download-progress view, whose visibility toggles the status
 * label. Static helpers manage a marker file in the data folder and report the sync server host.
 */
package com.pelnoro.media_unit.healthstatus;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.HealthStatusErrorConstants;
import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.interfaces.OnVisibilityChangeListener;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLUpdateAppsJob;
import com.pelnoro.media_unit.objects.PLUpdateJob;
import com.pelnoro.media_unit.objects.PLWatchDog;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.WakeLockUtils;
import com.pelnoro.media_unit.views.QRImageView;
import com.pelnoro.network_manager.util.NetworkManagerEx;
import com.pelnoro.network_manager.util.NetworkUtilsEx;
import com.pelnoro.shared.objects.ActivityInfoEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ObjectEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnInfoListener;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.OnStatusChangedListener;
import com.pelnoro.shared.objects.PLIniFile;
import com.pelnoro.shared.objects.SimpleDateFormatEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.UITimer;
import com.pelnoro.shared.objects.URI;

import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen-level view bound to one Health object. It acts as that object's change, busy and info
 * listener, and all three registrations are added and removed together in setObject.
 */
public class HealthStatusView extends ObjectView<Health> implements OnChangedListener<Health>, OnBusyListener<Health>, OnInfoListener<Health> {
    private static final String TAG = HealthStatusView.class.getName();

    /**
     * Cursor of the last status onChanged has rendered. null means nothing has been shown yet, or
     * the health sequence started over and must be replayed from the first status.
     */
    private Health.HealthStatusConstants lastStatus;
    private TextClock lblTime;
    private TextView lblStatus;
    private TextView lblVersion;
    private TextView lblId;
    private TextView lblSyncUrl;
    private TextView lblTimezone;
    private HealthProgressView healthProgressView;
    private ImageView imgLogo;
    private ImageView imgLogoBig;
    private HealthSyncProgressView vwSyncProgress;

    private View.OnClickListener onSettingsClickListener;

    private View vwHealthStatusContainer;
    private TextView lblRestartCountdown; // Timer für Neustart
    private TextView lblInfo;

    private TextView lblNetworkMac;
    private TextView lblConnectionType;
    private TextView lblNetworkName;
    private TextView lblIpAddressType;
    private TextView lblIpAddress;
    private TextView lblNetmask;
    private TextView lblGateway;
    private TextView lblDns1;
    private TextView lblDns2;
    private TextView lblHttpsProxy;
    private TextView lblHttpProxy;

    private FrameLayout vwErrorQr;
    private QRImageView imgErrorQrImage;

    /**
     * Error text set during the current reloadError pass. clearErrorBegin nulls it and
     * setError(String, ...) fills it, so clearErrorEnd can tell whether any branch reported an
     * error.
     */
    private String errorMessage;

    /**
     * Raised when reloadError reports a missing network. This class only ever sets it to true and
     * leaves reading it to callers.
     */
    public boolean isPendingNetwork;

    private static boolean rebootedOnMissingMac = false;
    /**
     * Static, so the count of reloadError passes that found no system ID survives view instances.
     * The reboot check compares it against 5.
     */
    private static int rebootedOnMissingMacCounter = 0;

    public HealthStatusView(Context context) {
        super(context);
    }

    public HealthStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public HealthStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Delegates to the running ActivityMain. It returns -1 when no activity instance exists, which
     * is what onInflate then tests for portrait.
     */
    public int getSuggestedOrientation() {
        ActivityMain activityMain = ActivityMain.getInstance();
        if (activityMain != null) {
            return activityMain.getSuggestedOrientation();
        } else {
            return  -1;
        }
    }

    /**
     * Picks the portrait or landscape layout, binds every child view, and applies fixed styling.
     * It then resets error and progress state. The lookups must come first, because clearError,
     * reloadData and the reload helpers dereference these fields.
     */
    public void onInflate(Context context) {
        super.onInflate(context);

        if (ActivityInfoEx.isPortrait(getSuggestedOrientation())) {
            setContentView(R.layout.view_healthstatus_port);
        } else {
            setContentView(R.layout.view_healthstatus);
        }

        vwErrorQr = findViewById(R.id.vwErrorQr);
        imgErrorQrImage = findViewById(R.id.imgErrorQrImage);
        vwHealthStatusContainer = findViewById(R.id.vwHealthStatusContainer);

        lblId = findViewById(R.id.lblId);
        imgLogo = findViewById(R.id.imgLogo);
        lblTime = findViewById(R.id.lblTime);
        lblVersion = findViewById(R.id.lblVersion);
        lblNetworkMac = findViewById(R.id.lblNetworkMac);
        lblConnectionType = findViewById(R.id.lblConnectionType);
        lblNetworkName = findViewById(R.id.lblNetworkName);
        lblIpAddressType = findViewById(R.id.lblIpAddressType);
        lblIpAddress = findViewById(R.id.lblIpAddress);
        lblNetmask = findViewById(R.id.lblNetmask);
        lblGateway = findViewById(R.id.lblGateway);
        lblDns1 = findViewById(R.id.lblDns1);
        lblDns2 = findViewById(R.id.lblDns2);
        lblHttpsProxy = findViewById(R.id.lblHttpsProxy);
        lblHttpProxy = findViewById(R.id.lblHttpProxy);
        lblSyncUrl = findViewById(R.id.lblSyncUrl);
        healthProgressView = findViewById(R.id.healthProgressView);
        imgLogoBig = findViewById(R.id.imgLogoBig);
        lblRestartCountdown = findViewById(R.id.lblRestartCountdown);
        lblStatus = findViewById(R.id.lblStatus);
        lblInfo = findViewById(R.id.lblInfo);
        vwSyncProgress = findViewById(R.id.vwSyncProgress);
        // The large tagline logo starts hidden. reloadLogo only assigns its drawable.
        imgLogoBig.setVisibility(GONE);
        lblTimezone = findViewById(R.id.lblTimezone);

        //Get/Set TextSize
        lblStatus.setTextSize(30f);
        lblInfo.setTextSize(10f);
        lblTime.setAlpha(0.7f);
        lblTime.setTextColor(getResources().getColor(R.color.whiteish));
        lblTime.setTextSize(13.5f);

        // The timezone label shows the formatted zone followed by the default TimeZone display
        // name in parentheses. If building that string throws, it falls back to the formatted zone
        // alone.
        try {
            lblTimezone.setText(String.format("%s (%s)", SimpleDateFormatEx.format("ZZZZ", new Date()),
                    java.util.TimeZone.getDefault().getDisplayName()));
        } catch (Exception e) {
            lblTimezone.setText(SimpleDateFormatEx.format("ZZZZ", new Date()));
        }

        // The logo acts as a settings button only when the network manager is available. The
        // listener field is read at click time, so setOnSettingsClickListener may be called after
        // inflation.
        if (PLConfig.isNetworkManagerAvailable()) {
            imgLogo.setOnClickListener(view -> {
                if (onSettingsClickListener != null) {
                    onSettingsClickListener.onClick(view);
                }
            });
        }

        reloadVersion();
        reloadLogo();

        // Starts from a neutral, non-error state before any Health data arrives. onChanged calls
        // clearError again on every event.
        clearError();

        reloadData();
        // The progress animation stays stopped until setVisibility(VISIBLE) resumes it.
        healthProgressView.stop();



    }

    /**
     * On failure the stack trace is printed and the version label keeps its previous text.
     */
    private void reloadVersion() {
        try {
            lblVersion.setText(String.valueOf(PackageManagerEx.getVersion()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both logos get fixed drawables. recycle later sets them back to null to release them.
     */
    private void reloadLogo() {
        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.pelnoro_logo));
        imgLogoBig.setImageDrawable(getResources().getDrawable(R.drawable.pelnoro_logo_tagline_big));
    }

    /**
     * Only stored here. The logo click handler installed in onInflate forwards to whatever
     * listener is current.
     */
    public void setOnSettingsClickListener(View.OnClickListener listener) {
        this.onSettingsClickListener = listener;
    }


    /**
     * Resolves the string resource through the application context, then uses the text-based
     * overload, so both paths record errorMessage the same way.
     */
    protected void setError(int statusText, HealthStatusErrorConstants code) {
        setError(getContext().getApplicationContext().getString(statusText), code);
    }

    /**
     * Builds the error-page address that the QR code encodes, with the numeric error code as a
     * query parameter. Locale.ENGLISH keeps %d as plain ASCII digits whatever the device locale
     * is.
     */
    private static String getErrorUrl(int code) {
        return String.format(Locale.ENGLISH, "https://syncdata.example/api/unit/1.0/showError.php?code=%d", code);
    }

    /**
     * Shows the message in red and points the QR code at the error page for this code. It records
     * the text in errorMessage so clearErrorEnd keeps the panel, then applies the shared error
     * styling.
     */
    protected void setError(String statusText, HealthStatusErrorConstants code) {
        lblStatus.setText(statusText);

        try {
            // Limits the status text to half the container's current width, so the message leaves
            // room for the QR panel beside it. Exceptions from the width lookup are only printed.
            lblStatus.setMaxWidth((int) (vwHealthStatusContainer.getWidth() * 0.5f));
        } catch (Exception e) {
            e.printStackTrace();
        }

        lblStatus.setTextColor(getResources().getColor(R.color.redish));

        imgErrorQrImage.setValue(getErrorUrl(code.getCode()));
        vwErrorQr.setVisibility(VISIBLE);

        errorMessage = statusText;

        setError();
    }


    /**
     * Shared error styling: it shows the restart countdown label, turns status and info text red,
     * switches the progress view to its error state and shows the QR panel. It does not change the
     * QR value or errorMessage.
     */
    protected void setError() {
        lblRestartCountdown.setVisibility(VISIBLE);
        lblStatus.setTextColor(getResources().getColor(R.color.redish));
        lblInfo.setTextColor(getResources().getColor(R.color.redish));

        healthProgressView.setState(HealthProgressView.STATE_ERROR);

        vwErrorQr.setVisibility(VISIBLE);
    }

    /**
     * First half of a pair around reloadError. Nulling errorMessage here lets clearErrorEnd detect
     * whether any setError call happened in between.
     */
    private void clearErrorBegin() {
        errorMessage = null;
    }

    /**
     * Hides and empties the QR panel only when the pass ended with no error message. Otherwise the
     * panel set by setError stays up.
     */
    private void clearErrorEnd() {
        if (!StringEx.isEmpty(errorMessage)) {
            return;
        }

        imgErrorQrImage.setValue(null);
        vwErrorQr.setVisibility(GONE);
    }

    /**
     * Resets the countdown, colours, info text and progress state. It deliberately leaves the QR
     * panel alone, because clearErrorEnd owns that. Info text is reset to red, so later
     * troubleshooting hints appear red unless a case recolours it.
     */
    protected void clearError() {
        lblRestartCountdown.setVisibility(GONE);
        lblStatus.setTextColor(getResources().getColor(R.color.whiteish));
        lblInfo.setTextColor(getResources().getColor(R.color.redish));
        lblInfo.setText(null);

        healthProgressView.setState(0);
    }

    /**
     * Setting the same instance again is a no-op. Otherwise the old object's three UI listeners
     * and the config listener are removed before the swap and re-added for the new object, so each
     * bound object holds exactly one registration of this view.
     */
    public void setObject(Health object) {
        if (this.object == object) {
            return;
        }

        if (this.object != null) {
            this.object.OnInfoListenersOnUI.remove(this);
            this.object.OnBusyListenersOnUI.remove(this);
            this.object.OnChangedListenersOnUI.remove(this);

            PLConfig.getInstance().OnChangedListenersOnUI.remove(onConfigChangedListener);
        }

        super.setObject(object);

        if (this.object != null) {
            this.object.OnBusyListenersOnUI.add(this);
            this.object.OnInfoListenersOnUI.add(this);
            object.OnChangedListenersOnUI.add(this);

            PLConfig.getInstance().OnChangedListenersOnUI.add(onConfigChangedListener);
        }
    }

    /**
     * Needs a bound object. Removing before adding keeps the sync-progress visibility listener
     * registered once, however often reloadData runs.
     */
    @Override
    protected void reloadData() {
        if (this.object == null) {
            return;
        }

        vwSyncProgress.OnVisibilityChangeListeners.remove(onSyncProgressVisibilityChangeListener);
        vwSyncProgress.OnVisibilityChangeListeners.add(onSyncProgressVisibilityChangeListener);
    }

    @Override
    public void onDispose(Health sender) {

    }

    private void clearNetworkInfo() {
        lblNetworkMac.setText("-");
        lblConnectionType.setText("-");
        lblNetworkName.setText("-");
        lblIpAddressType.setText("-");
        lblIpAddress.setText("-");
        lblNetmask.setText("-");
        lblGateway.setText("-");
        lblDns1.setText("-");
        lblDns2.setText("-");
        lblHttpProxy.setText("-");
        lblHttpsProxy.setText("-");
    }

    /**
     * Returns early until onInflate has bound the labels. Otherwise it renders every status from
     * the cursor up to object.status, one step at a time.
     */
    public void onChanged(Health object) {
        if (lblStatus == null) {
            return;
        }

        // A status lower than the last one shown means the sequence started over. lastStatus
        // is cleared, so the loop below replays the run from first().
        if (lastStatus != null) {
            if (lastStatus.ordinal() > object.status.ordinal()) {
                lastStatus = null;
            }
        }

        // Each event starts from neutral styling. An error reappears only when a later step, such
        // as RESTARTING, calls reloadError.
        clearError();

        // Each iteration advances lastStatus by next(), or starts at first() when it is null,
        // until it equals the reported status. Stages that arrived without their own event still
        // execute their case, so for example the ID label is filled even if ID_EXIT was never
        // reported directly.
        while (!object.status.equals(lastStatus)) {
            // Refreshes the restart countdown on every step, so a pending restart date keeps
            // showing while the stages replay.
            reloadRestartingTimer();
            lblStatus.setTextColor(getResources().getColor(R.color.whiteish));

            lastStatus = lastStatus != null ? lastStatus.next() : Health.HealthStatusConstants.first();
            // next() returning null past the last constant is treated as DONE, which gives the
            // loop a final state to land on.
            if (lastStatus == null) {
                lastStatus = Health.HealthStatusConstants.DONE;
            }

            lblInfo.setText(null);

            // Statuses without a case here only advance the cursor and keep the previous status
            // text, apart from lblInfo being cleared above.
            switch (lastStatus) {
                case WARMUP_ENTER:
                    lblStatus.setText(R.string.HealthWarmup);
                    break;

                case WARMUP_EXIT:
                    lblStatus.setText(R.string.HealthWarmupDone);
                    break;

                case INITIALIZING:
                    // The start of a run resets progress state and step to zero and refreshes the
                    // sync server label.
                    healthProgressView.setState(0);
                    healthProgressView.setProgress(0);
                    lblStatus.setText(R.string.HealthInitializing);

                    reloadSyncUrl();
                    break;
                case STORAGE_ENTER:
                    lblStatus.setText(R.string.HealthFetchingStorage);
                    break;
                case STORAGE_EXIT:
                    lblStatus.setText(R.string.HealthFetchingStorageDone);
                    break;
                case INITIALTIME_ENTER:
                    healthProgressView.setProgress(1);
                    lblStatus.setText(R.string.HealthFetchingInitialTime);
                    break;
                case INITIALTIME_EXIT:
                    healthProgressView.setProgress(1);
                    lblStatus.setText(R.string.HealthFetchingInitialTimeDone);
                    break;
                case ID_ENTER:
                    lblStatus.setText(R.string.HealthFetchingId);
                    break;
                case ID_EXIT:
                    lblStatus.setText(R.string.HealthFetchingIdDone);
                    // The formatted system ID only becomes meaningful once the ID stage has
                    // finished, so it is shown here.
                    lblId.setText(PLCredentials.getFormattedPelnoRoID());
                    break;
                case STALE_CACHE_CLEAR_ENTER:
                    lblStatus.setText(R.string.HealthClearingStaleCache);
                    break;
                case STALE_CACHE_CLEAR_EXIT:
                    lblStatus.setText(R.string.HealthClearingStaleCacheDone);
                    break;
                case ASSETS_ENTER:
                    lblStatus.setText(R.string.HealthUnpackingAssets);
                    break;
                case ASSETS_EXIT:
                    lblStatus.setText(R.string.HealthUnpackingAssetsDone);
                    break;
                case WEBCERTS_ENTER:
                    lblStatus.setText(R.string.HealthWebcertEnter);
                    break;
                case WEBCERTS_EXIT:
                    lblStatus.setText(R.string.HealthWebcertExit);
                    break;
                case WEBCACHE_WARMUP_ENTER:
                    lblStatus.setText(R.string.HealthWarmingUpWebCache);
                    break;
                case WEBCACHE_WARMUP_EXIT:
                    lblStatus.setText(R.string.HealthWarmingUpWebCacheDone);
                    break;
                case NETWORK_INFO_ENTER:
                    healthProgressView.setProgress(2);
                    lblStatus.setText(R.string.HealthNetworkInfo);
                    break;
                case NETWORK_INFO_EXIT: {
                    // Fills the network panel from the snapshot in Health. If the snapshot is
                    // null, the labels keep their previous values and only the status text
                    // changes.
                    NetworkManagerEx.NetworkInfoEx networkInfoEx = object.networkInfo;
                    if (networkInfoEx != null) {
                        lblNetworkMac.setText(StringEx.trimToString(networkInfoEx.hwAddr, "-"));

                        // The connection type comes from the interface name prefix. For example,
                        // "eth0" maps to Ethernet, "wlan0" to Wi-Fi, "ppp0" to mobile, and
                        // anything else or an empty name shows "-".
                        if (!StringEx.isEmpty(networkInfoEx.networkInterfaceName)) {
                            if (networkInfoEx.networkInterfaceName.startsWith("eth")) {
                                lblConnectionType.setText(R.string.NetworkTypeNameEthernet);
                            } else if (networkInfoEx.networkInterfaceName.startsWith("wlan")) {
                                lblConnectionType.setText(R.string.NetworkTypeNameWifi);
                            } else if (networkInfoEx.networkInterfaceName.startsWith("ppp")) {
                                lblConnectionType.setText(R.string.NetworkTypeNameMobile);
                            } else {
                                lblConnectionType.setText("-");
                            }
                        } else {
                            lblConnectionType.setText("-");
                        }

                        lblNetworkName.setText(StringEx.trimToString(networkInfoEx.wifiSSID, "-"));

                        NetworkManagerEx networkManager = NetworkManagerEx.getInstance();
                        // DHCP versus static is read from the NetworkManagerEx singleton, not from
                        // the snapshot.
                        if (networkManager.isDhcpConfigured()) {
                            lblIpAddressType.setText(R.string.net_dhcp);
                        } else {
                            lblIpAddressType.setText(R.string.net_static_ip);
                        }

                        lblIpAddress.setText(StringEx.trimIpToString(networkInfoEx.ip, "-"));

                        // Uses the netmask string when present, otherwise the address derived from
                        // the prefix length in mask. The result is then trimmed as an IP, with "-"
                        // as the fallback.
                        String netmask = StringEx.trimToString(networkInfoEx.netmask, NetworkUtilsEx.prefixLengthToAddress(networkInfoEx.mask));
                        netmask = StringEx.trimIpToString(netmask, "-");
                        lblNetmask.setText(netmask);

                        lblGateway.setText(StringEx.trimIpToString(networkInfoEx.gateway, "-"));
                        lblDns1.setText(StringEx.trimIpToString(networkInfoEx.dns1, "-"));
                        lblDns2.setText(StringEx.trimIpToString(networkInfoEx.dns2, "-"));

                        lblHttpProxy.setText(StringEx.trimIpToString(networkInfoEx.httpProxy, "-"));
                        lblHttpsProxy.setText(StringEx.trimIpToString(networkInfoEx.httpsProxy, "-"));
                    }

                    lblStatus.setText(R.string.HealthNetworkInfoDone);
                    break;
                }
                case INSTALLATION_VERIFIER_ENTER:
                    lblStatus.setText(R.string.HealthVerifyingInstallation);
                    break;

                case INSTALLATION_VERIFIER_EXIT:
                    lblStatus.setText(R.string.HealthVerifyingInstallationDone);
                    break;
                case DATETIME_ENTER:
                    lblStatus.setText(R.string.HealthFetchingDateTime);
                    break;
                case DATETIME_EXIT:
                    lblStatus.setText(R.string.HealthFetchingDateTimeDone);
                    break;
                case HTTP_ENTER:
                    lblStatus.setText(R.string.HealthTestingHttp);
                    break;
                case HTTPS1_ENTER:
                    lblStatus.setText(R.string.HealthTestingHttps1);
                    break;
                case HTTPS2_ENTER:
                    lblStatus.setText(R.string.HealthTestingHttps2);
                    break;
                case HTTPS2_EXIT:
                    // HTTPS2_EXIT only changes the progress state and leaves the last HTTPS test
                    // text in place.
                    healthProgressView.setState(2);
                    break;

                case DATA_LOAD_ENTER:
                    lblStatus.setText(R.string.HealthLoadingData);
                    break;
                case DATA_LOAD_EXIT:
                    lblStatus.setText(R.string.HealthLoadingDataDone);
                    break;

                case EXTERNAL_STORAGE_VERIFIER_ENTER:
                    lblStatus.setText(R.string.HealthVerifyingExternalStorage);
                    break;
                case EXTERNAL_STORAGE_VERIFIER_EXIT:
                    lblStatus.setText(R.string.HealthVerifyingExternalStorageDone);
                    break;

                case DATABEAT_LICENSE_FETCH_ENTER:
                    lblStatus.setText(R.string.HealthDatabeatFetchLicense);
                    break;

                case DATABEAT_LICENSE_FETCH_EXIT:
                    lblStatus.setText(R.string.HealthDatabeatFetchLicenseDone);
                    break;

                case DATABEAT_AUTH_ENTER:
                    lblStatus.setText(R.string.HealthDatabeatAuth);
                    break;

                case DATABEAT_AUTH_EXIT:
                    lblStatus.setText(R.string.HealthDatabeatAuthDone);
                    break;

                case SYNC_ENTER:
                    lblStatus.setText(R.string.HealthSyncing);

                    // Subscribes to the sync job for the duration of the sync stage. The immediate
                    // call replays its current status, so a job already past DOWNLOADING_ENTER
                    // still gets its progress view and text.
                    if (object.sync != null) {
                        object.sync.OnStatusChangedListenersOnUI.add(onSyncStatusChangedListener);
                        onSyncStatusChangedListener.onStatusChanged(object.sync);
                    }
                    break;

                case SYNC_EXIT:
                    healthProgressView.setProgress(3);

                    if (object.sync != null) {
                        // Stops listening when the stage ends. The progress view is cleared only
                        // if its tag begins with the sync job's class name and a dot, which leaves
                        // a tag owned by the updater untouched.
                        object.sync.OnStatusChangedListenersOnUI.remove(onSyncStatusChangedListener);


                        if ((vwSyncProgress.getObject() != null) && (vwSyncProgress.getObject().startsWith(String.format("%s.",
                                object.sync.getClass().getName())))) {
                            vwSyncProgress.setObject(null);
                        }
                    }
                    break;

                case UPDATE_ENTER:
                    lblStatus.setText(R.string.HealthUpdating);

                    // Same pattern as SYNC_ENTER for the updater: subscribe for the stage and
                    // replay its current status right away.
                    if (object.updater != null) {
                        object.updater.OnStatusChangedListenersOnUI.add(onUpdateStatusChangedListener);
                        onUpdateStatusChangedListener.onStatusChanged(object.updater);
                    }
                    break;
                case UPDATE_INSTALLING:
                    // With the system API the install proceeds on its own. Without it, and only if
                    // manual updating is available, the user must tap the status text to start the
                    // update.
                    if (PLSystemAPI.isAvailable()) {
                        // update incoming
                        lblStatus.setText(R.string.HealthUpdatingInstalling);
                    } else {
                        if (PLUpdateJob.isManualUpdatingAvailable()) {
                            lblInfo.setTextColor(getResources().getColor(R.color.whiteish));

                            // The countdown target is five seconds from now. The 500 ms timer
                            // keeps rewriting lblInfo while the status still reads the
                            // pending-update text and cancels itself once that text has changed.
                            // For example, 1.5 s in gives (5000 - 1500) / 1000 = 3 with integer
                            // division.
                            Date targetDate = new Date(new Date().getTime() + 5000);
                            UITimer timer = new UITimer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (getString(R.string.HealthPendingUpdate).contentEquals(lblStatus.getText())) {
                                        long restartCountInSeconds = (targetDate.getTime() - new Date().getTime()) / 1000;

                                        lblInfo.setText(String.format(getResources().getQuantityText(R.plurals.HealthPendingUpdateInfo,
                                                (int) restartCountInSeconds).toString(), (int) restartCountInSeconds));

                                        return;
                                    }

                                    timer.cancel();
                                }
                            }, 500, 500);

                            // Writes the first countdown value immediately, instead of waiting for
                            // the timer's first 500 ms tick.
                            long restartCountInSeconds = (targetDate.getTime() - new Date().getTime()) / 1000;
                            lblInfo.setText(String.format(getResources().getQuantityText(R.plurals.HealthPendingUpdateInfo,
                                    (int) restartCountInSeconds).toString(), (int) restartCountInSeconds));

                            lblStatus.setText(R.string.HealthPendingUpdate);
                            // The tap handler runs only while the status text still reads pending
                            // update. It pauses the watchdog and holds a partial wake lock, both
                            // for five minutes, so the manual update job can run without
                            // interruption.
                            lblStatus.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    if (!getString(R.string.HealthPendingUpdate).contentEquals(lblStatus.getText())) {
                                        return;
                                    }

                                    Log.d(TAG, "Tap!");

                                    PLWatchDog.getInstance().pause(5 * 60 * 1000);
                                    android.os.PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                                    if (powerManager != null) {
                                        installWakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                                "mediaunit:manualupdate", 5 * 60 * 1000);
                                    }

                                    PLUpdateJob updateJob = new PLUpdateJob();

                                    // A missing or unreadable experimental-options block only
                                    // means the downgrade flag stays unset; the update still
                                    // starts.
                                    try {
                                        if (PLResponse.getInstance().getExperimentalOptions().getBool("allowUnsafeDowngrade")) {
                                            updateJob.setAllowUnsafeDowngrade(true);
                                        }
                                    } catch (Exception e) {
                                        // can be ignored
                                    }

                                    updateJob.manual = true;
                                    updateJob.go();
                                }
                            });
                        }
                    }
                    break;

                case UPDATE_EXIT:
                    // Clears the manual-update countdown text, which is only written when the
                    // system API is unavailable.
                    if (!PLSystemAPI.isAvailable()) {
                        lblInfo.setText(null);
                    }

                    // Mirrors SYNC_EXIT: unsubscribe the updater and clear the progress view only
                    // if its tag belongs to the updater class.
                    if (object.updater != null) {
                        object.updater.OnStatusChangedListenersOnUI.remove(onUpdateStatusChangedListener);

                        if ((vwSyncProgress.getObject() != null) && (vwSyncProgress.getObject().startsWith(String.format("%s.",
                                object.updater.getClass().getName())))) {
                            vwSyncProgress.setObject(null);
                        }
                    }
                    break;
                case REPORTING_ENTER:
                    lblStatus.setText(R.string.HealthReporting);
                    break;

                case CATCHING_UP_ENTER:
                    lblStatus.setText(R.string.HealthCatchingUp);
                    break;

                // Reaching the restart stage evaluates and shows the reason, together with the
                // countdown that reloadError refreshes at its end.
                case RESTARTING:
                    lblStatus.setText(R.string.HealthStatusRestarting0);
                    reloadError();
                    break;

                case DONE:
                    lblStatus.setText(R.string.HealthStarting);
                    break;
            }
        }

        Log.d(TAG, "Health changed");
    }

    /**
     * Final evaluation when the health run reports ready: the same error check as the RESTARTING
     * stage.
     */
    public void onReady(Health object) {
        reloadError();
    }

    /**
     * Decides on at most one error, by priority: missing system ID, then a failed update verifier,
     * then no network while restarts are still planned, then login and activation problems, then
     * server config status, and finally whether the synced data layer has anything active to play.
     */
    private void reloadError() {
        clearErrorBegin();

        lblStatus.setTextColor(getResources().getColor(R.color.whiteish));

        // System-ID/Mac nicht vorhanden!
        if (StringUtils.isEmpty(PLCredentials.getFormattedPelnoRoID())) {
            // For example, with the counter at 4, the increment makes it 5, and the device reboots
            // only if uptime is also past 120000 ms. The uptime check avoids reboot loops right
            // after boot.
            setError(R.string.HealthErrorMacMissing, HealthStatusErrorConstants.ERR_NO_SYSTEM_ID);

            if (++HealthStatusView.rebootedOnMissingMacCounter >= 5 &&
                    SystemClock.elapsedRealtime() > (2 * 60 * 1000L)) {
                PLSystemAPI.reboot("Missing mac");
            }
        } else if ((object.updateVerifier != null) && (!object.updateVerifier.isSuccess)) {
            setError(R.string.HealthErrorSystemAppMissing, HealthStatusErrorConstants.ERR_CORRUPT_INSTALLATION);
        } else if ((!object.isConnected) && (object.isRestartMandatory() || (object.getMaxRestartCount() > 0 &&
                object.getRestartCount() <= object.getMaxRestartCount()))) {
            isPendingNetwork = true;
            setError(R.string.HealthErrorNoNetwork, HealthStatusErrorConstants.ERR_NO_NETWORK);
            troubleShootNetwork();

        } else if (object.sync != null && object.sync.data != null && object.sync.data.status == PLServerStatusConstants.ERR_AUTH_LOGIN && object.sync.activationCode != null) {
            if (object.sync.activationCode.status == PLServerStatusConstants.ERR_ALREADY_EXISTS) {
                if (!StringUtils.isEmpty(PLCredentials.getClientHash())) {
                    setError(R.string.HealthErrorAccessTokenInvalid, HealthStatusErrorConstants.ERR_INVALID_ACCESS_TOKEN);
                } else {
                    setError(R.string.HealthErrorAccessTokenMissing, HealthStatusErrorConstants.ERR_MISSING_ACCESS_TOKEN);
                }
            } else if (!object.sync.activationCode.isValid()) {
                setError(R.string.HealthErrorNoActivationCode, HealthStatusErrorConstants.ERR_NO_ACTIVATION_CODE);
            }
        } else if (object.sync != null && object.sync.data != null && (object.sync.data.status == PLServerStatusConstants.ERR_BAD_CONFIG || object.sync.data.status == PLServerStatusConstants.ERR_ALREADY_EXISTS || object.sync.data.status == PLServerStatusConstants.ERR_DOES_NOT_EXIST)) {
            if (!StringUtils.isEmpty(object.sync.data.statusDetailedMessage)) {
                setError(object.sync.data.statusDetailedMessage, HealthStatusErrorConstants.ERR_NOT_AUTHED);
            } else {
                setError(R.string.HealthErrorDeviceMissing, HealthStatusErrorConstants.ERR_NOT_AUTHED);
            }
        } else {
            // Validate data layer

            PLResponse data = PLSyncJob.getActiveData(object.sync);
            if (data == null || object == null || object.sync == null || object.sync.data == null) {
                PLServerStatusConstants lastStatus = PLSyncJob.lastStatus;
                if (lastStatus != null) {
                    switch (lastStatus) {
                        case ERR_LOCKED:
                            setError(R.string.HealthErrorLayerLocked, HealthStatusErrorConstants.ERR_LAYER_LOCKED);
                            break;
                        default:
                            setError(R.string.HealthErrorNoSyncData, HealthStatusErrorConstants.ERR_NO_SYNC_DATA);
                            break;
                    }
                } else {
                    setError(R.string.HealthErrorNoSyncData, HealthStatusErrorConstants.ERR_NO_SYNC_DATA);
                }

            } else if (data.status == PLServerStatusConstants.ERR_AUTH_LOGIN) {
                if (!StringUtils.isEmpty(PLCredentials.getClientHash())) {
                    setError(R.string.HealthErrorAccessTokenInvalid, HealthStatusErrorConstants.ERR_INVALID_ACCESS_TOKEN);
                } else {
                    setError(R.string.HealthErrorAccessTokenMissing, HealthStatusErrorConstants.ERR_MISSING_ACCESS_TOKEN);
                }
            } else if (CollectionsEx.isEmpty(data.getAllActiveScheduledItems3())) {
                if (object != null && object.sync != null && object.sync.isWaitingForServer) {
                    setError(R.string.HealthErrorWaitingForData, HealthStatusErrorConstants.ERR_WAITING_FOR_SERVER);
                } else if (object != null && object.sync != null && object.sync.data != null && object.sync.data.status == PLServerStatusConstants.ERR_LOCKED) {
                    setError(R.string.HealthErrorLayerLocked, HealthStatusErrorConstants.ERR_LAYER_LOCKED);
                } else if (CollectionsEx.isEmpty(data.getAllActiveItems())) {
                    setError(R.string.HealthErrorNoAvailableData, HealthStatusErrorConstants.ERR_NO_ACTIVE_DATA);
                } else if (CollectionsEx.isEmpty(data.getAllScheduledItems3())) {
                    setError(R.string.HealthErrorNoActiveData, HealthStatusErrorConstants.ERR_NO_AVAILABLE_DATA);
                }
            }
        }

        // Hides the QR panel only if no branch above set an error, then refreshes the countdown
        // for the current restart state.
        clearErrorEnd();
        reloadRestartingTimer();
    }

    /**
     * Held in a field so every delayed post refers to the same runnable instance.
     */
    private final Runnable reloadRestartingTimerRunnable = this::reloadRestartingTimer;
    /**
     * Shows seconds until object.restartDate, rounded; for example, 12.6 s becomes 13. Above 1 s
     * it formats the text, with retry counts unless the restart is mandatory or unlimited (max 0),
     * and re-posts itself every 500 ms. At 1 s or less it shows the plain restarting text and
     * stops re-posting. It dereferences object, so a bound Health is required.
     */
    private void reloadRestartingTimer() {
        if (!object.isRestarting()) {
            // Timer unsichtbar, wenn false
            lblRestartCountdown.setVisibility(GONE);
            return;
        }

        // Timer bis kompletter Neustart
        double restartCountInSeconds = (object.restartDate.getTime() - new Date().getTime()) / 1000.0; // Zeit bis zum Neustart in Sekunden
        restartCountInSeconds = Math.round(restartCountInSeconds); // Runden für richtige Anzeige

        if (restartCountInSeconds > 1L) {
            if (object.isRestartMandatory() || object.getMaxRestartCount() == 0) {
                lblRestartCountdown.setText(
                        String.format(getResources().getQuantityText(R.plurals.HealthStatusRestartingWithSeconds,
                                (int) restartCountInSeconds).toString(),
                                (long) restartCountInSeconds));
            } else {
                lblRestartCountdown.setText(
                        String.format(getString(R.string.HealthStatusRestartingWithSecondsAndRetries),
                                (long) restartCountInSeconds,
                                object.getRestartCount(),
                                object.getMaxRestartCount()));
            }
            lblRestartCountdown.setVisibility(VISIBLE);

            ThreadEx.runOnUIThread(reloadRestartingTimerRunnable, 500);
        } else {
            lblRestartCountdown.setText(R.string.HealthStatusRestarting);
            lblRestartCountdown.setVisibility(VISIBLE);
        }
    }

    /**
     * Runs a network diagnosis job and, when it reports ready, puts a hint for the detected
     * trouble into lblInfo under the red no-network status. For SYNC_URL_UNREACHABLE the info text
     * is left as it was.
     */
    private void troubleShootNetwork() {
        NetworkTroubleshootJob job = new NetworkTroubleshootJob();
        job.OnBusyListenersOnUI.add(new OnReadyListener<NetworkTroubleshootJob>() {
            @Override
            public void onReady(NetworkTroubleshootJob object) {
                switch (object.getNetworkTrouble()) {
                    case NO_NETWORK_CONFIGURED:
                        if (PLConfig.isNetworkManagerAvailable()) {
                            lblInfo.setText(R.string.HealthNotConfigured);
                        } else {
                            lblInfo.setText(R.string.HealthNotConfiguredNoNwm);
                        }
                        break;
                    case DHCP_SERVICE_MISSING:
                        lblInfo.setText(R.string.HealthDhcpServiceMissing);
                        break;

                    case WIFI_ACCESSPOINT_REJECTED:
                        lblInfo.setText(R.string.HealthWifiAccessPointRejected);
                        break;

                    case WIFI_AUTHENTICATION_FAILED:
                        lblInfo.setText(R.string.HealthWifiAuthFailed);
                        break;

                    case WIFI_BAD_LINK:
                        lblInfo.setText(R.string.HealthWifiBadLink);
                        break;

                    case WIFI_DISABLED:
                        lblInfo.setText(R.string.HealthWifiDisabled);
                        break;

                    case WIFI_NOT_CONFIGURED:
                        lblInfo.setText(R.string.HealthWifiNotConfigured);
                        break;

                    case WIFI_TLS_MISMATCH:
                        lblInfo.setText(R.string.HealthTlsMismatch);
                        break;

                    case WIFI_WPS_STARTED:
                        lblInfo.setText(R.string.HealthWifiWpsStarted);
                        break;

                    case ETHERNET_UNPLUGGED:
                        lblInfo.setText(R.string.HealthEthernetUnplugged);
                        break;

                    case GATEWAY_INVALID:
                        lblInfo.setText(R.string.HealthGatewayInvalidHost);
                        break;

                    case GATEWAY_MISSING:
                        lblInfo.setText(R.string.HealthGatewayMissing);
                        break;

                    case GATEWAY_UNREACHABLE:
                        lblInfo.setText(R.string.HealthGatewayUnreachable);
                        break;

                    case DNS_UNREACHABLE:
                        lblInfo.setText(R.string.HealthDnsUnreachable);
                        break;

                    case DNS_MISSING:
                        lblInfo.setText(R.string.HealthDnsMissing);
                        break;

                    case DNS_INVALID:
                        lblInfo.setText(R.string.HealthDnsInvalidHost);
                        break;

                    case SYNC_URL_UNREACHABLE:
                        break;

                    case PROXY_INVALID:
                        lblInfo.setText(R.string.HealthProxyInvalid);
                        break;

                    case PROXY_UNREACHABLE:
                        lblInfo.setText(R.string.HealthProxyUnreachable);
                        break;

                    default:
                        lblInfo.setText(R.string.HealthUnknown);
                        break;

                    case NONE:
                        lblInfo.setText(R.string.HealthNoError);
                        break;
                }
            }
        });
        job.go();
    }

    /**
     * Any config change refreshes the sync server label, since the configured server is the
     * fallback in getSyncServer.
     */
    private final OnChangedListener<PLIniFile> onConfigChangedListener = new OnChangedListener<PLIniFile>() {
        @Override
        public void onChanged(PLIniFile sender) {
            reloadSyncUrl();
        }
    };
    /**
     * The first switch manages ownership of the shared progress view through a tag of the class
     * name plus ".downloading". The second sets the status text per update phase. Phases missing
     * from the second switch keep the previous text.
     */
    private final OnStatusChangedListener<PLUpdateAppsJob> onUpdateStatusChangedListener = new OnStatusChangedListener<PLUpdateAppsJob>() {
        @Override
        public void onStatusChanged(PLUpdateAppsJob sender) {
            switch (sender.status) {
                case DOWNLOADING_ENTER:
                    String tag = String.format("%s.%s", sender.getClass().getName(), "downloading");
                    // Binds the progress view and the downloader's progress callback only when the
                    // tag changes, so repeated DOWNLOADING_ENTER events do not rebind.
                    if (!tag.equals(vwSyncProgress.getObject())) {
                        vwSyncProgress.setObject(tag, R.string.HealthUpdatingDownloading);
                        sender.setDownloaderProgressListener(vwSyncProgress.getProgressListener());
                    }
                    break;

                default:
                    // Any other phase releases the progress view, but only if the updater owns it.
                    if ((vwSyncProgress.getObject() != null) && (vwSyncProgress.getObject().startsWith(String.format("%s.", sender.getClass().getName())))) {
                        vwSyncProgress.setObject(null);
                    }
                    break;
            }

            switch (sender.status) {
                case DOWNLOADING_ENTER:
                case DOWNLOADING_EXIT:
                    lblStatus.setText(R.string.HealthUpdatingDownloading);
                    break;

                case PREPARING_ENTER:
                case PREPARING_EXIT:
                    lblStatus.setText(R.string.HealthUpdatingPreparingDowngrade);
                    break;

                case VERIFYING_ENTER:
                case VERIFYING_EXIT:
                    lblStatus.setText(R.string.HealthUpdatingVerifying);
                    break;

                case INSTALLING_ENTER:
                case INSTALLING_EXIT:
                    lblStatus.setText(R.string.HealthUpdatingInstalling);
                    break;
            }
        }
    };

    /**
     * Same two-switch scheme for the sync job. Metadata and content downloads share one
     * ".downloading" tag, so a metadata start does not relabel a view that content download
     * already owns.
     */
    private OnStatusChangedListener<PLSyncJob> onSyncStatusChangedListener = new OnStatusChangedListener<PLSyncJob>() {
        @Override
        public void onStatusChanged(PLSyncJob sender) {
            switch (sender.status) {
                case DOWNLOADING_ENTER:
                    String tag1 = String.format("%s.%s", sender.getClass().getName(), "downloading");
                    if (!tag1.equals(vwSyncProgress.getObject())) {
                        vwSyncProgress.setObject(tag1, R.string.HealthSyncingDownloading);
                        sender.setDownloaderProgressListener(vwSyncProgress.getProgressListener());
                    }
                    break;

                case METADATA_ENTER:
                    String tag2 = String.format("%s.%s", sender.getClass().getName(), "downloading");
                    if (!tag2.equals(vwSyncProgress.getObject())) {
                        vwSyncProgress.setObject(tag2, R.string.HealthSyncingDownloadingMeta);
                        sender.setDownloaderProgressListener(vwSyncProgress.getProgressListener());
                    }
                    break;
                // In-progress states keep the current progress binding as it is.
                case METADATA:
                case DOWNLOADING:
                    break;
                // Exits release the progress view and detach the downloader's progress callback,
                // whoever owns the tag.
                case DOWNLOADING_EXIT:
                case METADATA_EXIT:
                    vwSyncProgress.setObject(null);
                    sender.setDownloaderProgressListener(null);
                    break;

                default:
                    if ((vwSyncProgress.getObject() != null) && (vwSyncProgress.getObject().startsWith(String.format("%s.", sender.getClass().getName())))) {
                        vwSyncProgress.setObject(null);
                    }
                    break;
            }

            switch (sender.status) {
                case DOWNLOADING_ENTER:
                case DOWNLOADING:
                case DOWNLOADING_EXIT:
                    lblStatus.setText(R.string.HealthSyncingDownloading);
                    break;

                case METADATA_ENTER:
                case METADATA:
                case METADATA_EXIT:
                    lblStatus.setText(R.string.HealthSyncingDownloadingMeta);
                    break;

                case VALIDATING:
                case VALIDATING_ENTER:
                case VALIDATING_EXIT:
                    lblStatus.setText(R.string.HealthSyncingVerifying);
                    break;
            }
        }
    };

    /**
     * The download progress view and the status label share the same spot: the label is hidden
     * while progress is visible and shown again otherwise.
     */
    private OnVisibilityChangeListener onSyncProgressVisibilityChangeListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChanged(int oldValue, int newValue) {
            lblStatus.setVisibility((newValue == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Keeps the progress animation running only while this view is visible. healthProgressView is
     * null until onInflate binds it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (healthProgressView != null) {
            if (visibility == View.VISIBLE) {
                healthProgressView.resume();
            } else {
                healthProgressView.stop();
            }
        }
    }

    /**
     * Static, so the wake lock taken by a manual update tap outlives this view instance. It is
     * acquired with a five-minute timeout.
     */
    private static PowerManager.WakeLock installWakeLock;

    /**
     * The marker file's existence is the flag. Any storage error counts as not enabled.
     */
    public static boolean isEnabledOnNextBoot() {
        try {
            return FileEx.exists(PLStorage.getFile(PLStorageFolderConstants.DATA, "healthstatus.dat"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the marker file that isEnabledOnNextBoot checks. Failures are swallowed, so the flag
     * may silently stay unset.
     */
    public static void enableOnNextBoot() {
        try {
            FileEx.createNewFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "healthstatus.dat"));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Deletes the marker file. Failures are ignored.
     */
    public static void resumeOnNextBoot() {
        try {
            FileEx.deleteFile(PLStorage.getFile(PLStorageFolderConstants.DATA, "healthstatus.dat"));
        } catch (Exception e) {
            // ignore
        }
    }

    public static String getSyncServer() {
        return StringUtils.replace(ObjectEx.ifNull(
                URI.getHost(PLSyncJob.syncUrl),
                PLConfig.getSyncServer()),
                "https://",
                "");
    }

    /**
     * Called at INITIALIZING and on config changes. Any exception leaves the label unchanged.
     */
    private void reloadSyncUrl() {
        try {
            lblSyncUrl.setText(getSyncServer());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Releases the logo drawables and the progress visibility listener. It does not unbind the
     * Health object; setObject(null) does that.
     */
    public void recycle() {
        try {
            imgLogo.setImageDrawable(null);
            imgLogoBig.setImageDrawable(null);

            vwSyncProgress.OnVisibilityChangeListeners.remove(onSyncProgressVisibilityChangeListener);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Info events from Health go straight into lblInfo and replace any troubleshooting hint.
     */
    @Override
    public void onInfo(String data) {
        lblInfo.setText(data);
    }

    /**
     * Returning false lets Android apply alpha to this view without an offscreen layer.
     */
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Tells the framework this view fills its bounds, so views behind it need not be drawn.
     */
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void onBusy(Health health) {

    }
}
