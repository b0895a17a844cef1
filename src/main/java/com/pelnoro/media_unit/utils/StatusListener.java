/*
 * Tracks which background activities of the unit are busy and tells listeners whenever that may
 * have changed. start() subscribes private listener objects to the busy events of the browser
 * stack, NTP, report and sync services and to the data-available events of PLSyncJob. stop()
 * removes the same objects. Each event calls onTick.execute() on a Debouncer built with 500 and
 * onTick, and onTick notifies both change-listener sets. The listeners do not receive the status
 * itself: they call the static getValue(), which rebuilds the list from the services' static state
 * each time. waitForIdle() uses a temporary instance to wait until nothing but the comm status is
 * active, or until a timeout.
 */
package com.pelnoro.media_unit.utils;

import android.content.res.Resources;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.healthstatus.Health;
import com.pelnoro.media_unit.objects.PLMaintenanceJob;
import com.pelnoro.media_unit.objects.PLManualUpdateJob;
import com.pelnoro.media_unit.objects.PLReportService;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.objects.PLSyncService;
import com.pelnoro.media_unit.objects.PLUpdateJob;
import com.pelnoro.media_unit.objects.PLWebSocket;
import com.pelnoro.media_unit.views.PLBrowserStackView;
import com.pelnoro.shared.objects.Debouncer;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.OnBusyListener;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.OnChangedListeners;
import com.pelnoro.shared.objects.ResourcesEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.SyncJob;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StatusListener {
    public interface IdleListener {
        void onTimeout();
        void onIdle();
    }

    private static final String TAG = StatusListener.class.getSimpleName();

    /**
     * Guards start() and stop() so listeners are neither subscribed twice nor removed twice.
     * waitForIdle's idle check also reads it to tell whether the wait has already ended.
     */
    private boolean running = false;
    private final Debouncer onTick = new Debouncer(500, this::onTick);

    /**
     * Two notification sets are fired by every tick: this one and OnChangedListenersOnUI, which is
     * built with true. waitForIdle registers on the OnUI set, while terminate() clears only this
     * one.
     */
    public com.pelnoro.shared.objects.OnChangedListeners<StatusListener> OnChangedListeners = new OnChangedListeners<>();
    public com.pelnoro.shared.objects.OnChangedListeners<StatusListener> OnChangedListenersOnUI = new OnChangedListeners<>(true);

    private final OnBusyListener<PLWebSocket> onWebSocketBusyListener = new OnStatusBusyListener<>();
    private final OnBusyListener<PLSyncJob> onSyncBusyListener = new OnStatusBusyListener<>();
    private final OnBusyListener<NTPService> onNtpBusyListener = new OnStatusBusyListener<>();
    private final OnBusyListener<PLReportService> onReportBusyListener = new OnStatusBusyListener<>();
    /**
     * Subscribed to PLSyncJob's data-available events rather than busy events, so new sync data
     * also triggers a status re-check.
     */
    private final OnStatusChangeListener<PLSyncJob> onStatusChangeListener = new OnStatusChangeListener<>();
    private final OnBusyListener<PLBrowserStackView> onBrowserStackListener = new OnStatusBusyListener<>();

    /**
     * Every busy or ready transition only asks for a tick, and disposal is ignored; the listener
     * never inspects which service changed.
     */
    private class OnStatusBusyListener<T> implements OnBusyListener<T> {
        @Override
        public void onBusy(T value) {
            onTick.execute();
        }

        @Override
        public void onReady(T value) {
            onTick.execute();
        }

        @Override
        public void onDispose(T value) {}
    }

    private class OnStatusChangeListener<T> implements com.pelnoro.shared.objects.OnChangedListener<T> {
        @Override
        public void onChanged(T value) {
            onTick.execute();
        }
    }

    /**
     * Idle means the filtered status list was empty at a change and no further change arrived
     * within 1000 ms. Each change first cancels the pending idle check and reschedules it only
     * while the list is empty. For example, an empty list at 0 ms schedules idle for 1000 ms, and
     * a busy change at 500 ms cancels it. A timeout of zero or less never times out.
     */
    public static void waitForIdle(IdleListener idleListener, int timeout) {
        final StatusListener statusListener = new StatusListener();
        Runnable timeoutRunnable = () -> {
            idleListener.onTimeout();
            // stop() fires one last tick, which can schedule the idle check again; the running
            // check in idleRunnable keeps that late check from also reporting idle.
            statusListener.stop();
            statusListener.terminate();
        };
        Runnable idleRunnable = () -> {
            // Once stopped (by timeout or an earlier idle), a late idle check reports nothing.
            if (!statusListener.running) return;
            // Cancels the pending timeout so onTimeout cannot follow onIdle.
            ThreadEx.removeCallbacks(timeoutRunnable);
            statusListener.stop();
            statusListener.terminate();
            idleListener.onIdle();
        };
        OnChangedListener<StatusListener> onChangedListener = new OnChangedListener<StatusListener>() {
            @Override
            public void onChanged(StatusListener sender) {
                ThreadEx.removeCallbacks(idleRunnable);
                // A status equal to the LogStatusesComm string does not keep the unit from
                // counting as idle.
                List statuses = ListsEx.filter(getValue(), status -> !ResourcesEx.getString(R.string.LogStatusesComm).equals(status));
                Log.d(TAG, "Active statuses = " + StringUtils.join(statuses));
                if (ListsEx.isEmpty(statuses))
                    ThreadEx.runOnUIThread(idleRunnable, 1000);
            }
        };
        // The listener is registered before start() because start() ticks at once, which gives a
        // first idle check even if no service event ever arrives.
        statusListener.OnChangedListenersOnUI.add(onChangedListener);
        if (timeout > 0) ThreadEx.runOnUIThread(timeoutRunnable, timeout);
        statusListener.start();
    }

    /**
     * Each check adds one label from static state, so the result reflects the moment of the call.
     * The order of the checks does not matter because the list is sorted at the end. If an
     * exception escapes, the labels collected so far are returned unsorted.
     */
    public static List<String> getValue() {
        List<String> statuses = new ArrayList<>();
        try {
            Resources resources = ApplicationEx.getInstance().getResources();
            if (PLBrowserStackView.isBusy())
                statuses.add("BrowserStack");
            try {
                // A missing last data file reports Initializing, and an error while checking for
                // it is ignored so the other checks still run.
                if (!PLSyncJob.getLastDataFile().exists())
                    statuses.add(resources.getString(R.string.LogStatusesInitializing));
            } catch (Exception ignored) { }
            if (PLSyncService.isBusy())
                statuses.add(resources.getString(R.string.LogStatusesSyncing));
            if (PLReportService.isBusy())
                statuses.add(resources.getString(R.string.LogStatusesReportingIn));
            if (NTPService.isBusy())
                statuses.add(resources.getString(R.string.LogStatusesClock));
            if (SyncJob.isSyncBusy(PLUpdateJob.class))
                statuses.add(resources.getString(R.string.LogStatusesUpdating));
            if (SyncJob.isSyncBusy(PLManualUpdateJob.class))
                statuses.add(resources.getString(R.string.LogStatusesUpdatingManually));
            if (PLMaintenanceJob.isBusy())
                statuses.add(resources.getString(R.string.LogStatusesMaintenance));
            if (Health.isBusy())
                statuses.add(resources.getString(R.string.LogStatusesHealth));
            if (PLSyncJob.isDirty())
                statuses.add(resources.getString(R.string.LogStatusesPreparing));

            // On PPHD_511, Rotating is reported when the response's display orientation differs
            // from the last known display size. It is also reported when the response has a size
            // but no display size is known yet. If the response size is null but a display size is
            // known, nothing is added.
            if (UnitTypeConstants.getUnitType() == UnitTypeConstants.PPHD_511) {
                try {
                    PLResponse response = PLResponse.getInstance(false);
                    if (response != null) {
                        SizeEx responseDisplaySize = response.getDisplaySize();
                        SizeEx lastKnownDisplaySize = DisplayEx.getLastKnownDisplaySize();
                        Log.d(TAG, "response size = " + (responseDisplaySize != null ? responseDisplaySize.toString() : "null") + ", display size = " + (lastKnownDisplaySize != null ? lastKnownDisplaySize.toString() : "null"));
                        if (responseDisplaySize != null && lastKnownDisplaySize != null) {
                            if (responseDisplaySize.isLandscape() != lastKnownDisplaySize.isLandscape())
                                statuses.add(resources.getString(R.string.LogStatusesRotating));
                        } else if (lastKnownDisplaySize == null) {
                            statuses.add(resources.getString(R.string.LogStatusesRotating));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Collections.sort(statuses);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statuses;
    }

    protected void onTick() {
        OnChangedListeners.onChanged(this);
        OnChangedListenersOnUI.onChanged(this);
    }

    /**
     * Clears only OnChangedListeners; OnChangedListenersOnUI keeps its listeners.
     */
    public void terminate() {
        OnChangedListeners.clear();
    }

    /**
     * Removes exactly the listener objects that start() added, then ticks once so observers see
     * the state after stopping.
     */
    public void stop() {
        if (!running)
            return;
        running = false;
        PLBrowserStackView.OnBusyListenersOnUI.remove(onBrowserStackListener);
        NTPService.OnBusyListenersOnUI.remove(onNtpBusyListener);
        PLReportService.OnBusyListenersOnUI.remove(onReportBusyListener);
        PLSyncService.OnBusyListenersOnUI.remove(onSyncBusyListener);
        PLSyncJob.OnDataAvailableListenersOnUI.remove(onStatusChangeListener);
        onTick();
    }

    public void start() {
        if (running)
            return;
        running = true;
        PLBrowserStackView.OnBusyListenersOnUI.add(onBrowserStackListener);
        NTPService.OnBusyListenersOnUI.add(onNtpBusyListener);
        PLReportService.OnBusyListenersOnUI.add(onReportBusyListener);
        PLSyncService.OnBusyListenersOnUI.add(onSyncBusyListener);
        PLSyncJob.OnDataAvailableListenersOnUI.add(onStatusChangeListener);
        onTick();
    }
}
