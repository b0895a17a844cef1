/*
 * Obtains the device's Wi-Fi MAC address as a Job, storing it in value and then signalling
 * readiness. go1 waits for WifiManagerEx to provide a manager. go2 reads the address and, if it is
 * empty, polls for it, possibly switching Wi-Fi on first and back off afterwards. go3 completes
 * the job. Both waits share the timer and timeout fields and give up after TIMEOUT ticks.
 */
package com.pelnoro.media_unit.objects;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelnoro.media_unit.enums.NetworkTypeConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.NetworkUtils;
import com.pelnoro.media_unit.utils.PLCredentialSourceConstants;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.network_manager.util.WifiManagerEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class WifiMacJob extends Job<WifiMacJob> {

    private static final String TAG = WifiMacJob.class.getSimpleName();

    /**
     * Number of one-second ticks each wait allows, so a wait ends after about 45 seconds at most.
     */
    private static final int TIMEOUT = 45;
    private int timeout = TIMEOUT;

    private ThreadEx.ScheduledRunnable timer;

    /**
     * Stays null when no address was found before the timeout.
     */
    public String value;

    /**
     * The callback is attached to OnBusyListeners before go is called, so it is in place before
     * the job starts.
     */
    public static void go(OnReadyListener<WifiMacJob> callback) {
        WifiMacJob job = new WifiMacJob();
        job.OnBusyListeners.add(new OnReadyListener<WifiMacJob>() {
            @Override
            public void onReady(WifiMacJob ref) {
                callback.onReady(ref);
            }
        });
        job.go();
    }

    @Override
    public void go1() {

        Log.d(TAG, "Fetching from wifi");

        final WifiManager wifiManagerEx = WifiManagerEx.getInstance();

        if (wifiManagerEx == null) {

            timeout = TIMEOUT;
            timer = ThreadEx.scheduleWithFixedDelay(() -> {

                // Counts down from 45; the wait ends on the first tick where a manager exists or
                // the counter reaches 0, and go2 runs either way.
                timeout--;

                if (WifiManagerEx.getInstance() != null || timeout <= 0) {

                    timer.cancel();
                    timer = null;

                    go2();
                }

            }, ThreadEx.getNetworkExecutor(), 1, TimeUnit.SECONDS, TAG + ":init");

        } else {

            go2();
        }
    }

    protected void go2() {

        final NetworkTypeConstants source = NetworkTypeConstants.WIFI;
        String wifiMacAddress = NetworkUtils.getMacAddress(source);

        // Polling only happens when the first read gives no address; otherwise the else branch
        // stores it at once.
        if (wifiMacAddress == null || StringUtils.isEmpty(wifiMacAddress)) {

            WifiManager wifi = (WifiManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Set when wifi was switched on here and has to be switched off again afterwards
            boolean wifiIsPendingOff = false;

            // Wi-Fi is only forced on when PLCredentials reports WIFI as the ID source; for other
            // sources the loop below just waits for an address.
            if (PLCredentials.getSourceForPelnoroID() == PLCredentialSourceConstants.WIFI) {

                if (wifi != null) {

                    if (!WifiManagerEx.isEnabled()) {

                        boolean State = wifi.setWifiEnabled(true);
                        Log.d(TAG, "Change wifi state = " + State);

                        wifiIsPendingOff = true;
                    }
                } else {
                    Log.d(TAG, "No wifi manager found");
                    // With no system WifiManager nothing can be switched on, so the job completes
                    // at once with value still null.
                    go3();
                    return;
                }
            }

            Log.d(getClass().getName(), "No mac address : " + NetworkUtils.isAvailable(source));

            timeout = TIMEOUT;

            final WifiManager finalWifi = wifi;
            final boolean wifiIsPendingOffActual = wifiIsPendingOff;

            timer = ThreadEx.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Check wifi mac");

                    // Repeats the switch-on each tick, but only when this job turned Wi-Fi on
                    // itself.
                    if (finalWifi != null && wifiIsPendingOffActual)
                        finalWifi.setWifiEnabled(true);

                    String wifiMacAddress = NetworkUtils.getMacAddress(source);

                    Log.d(TAG, "Check wifi mac : " + wifiMacAddress);

                    timeout--;

                    if (!StringUtils.isEmpty(wifiMacAddress) || timeout <= 0) {

                        timer.cancel();
                        timer = null;

                        Log.d(getClass().getName(), "New wifi mac address: " + wifiMacAddress);

                        if (wifiIsPendingOffActual) {

                            // Wi-Fi switched on here is turned back off, except on KEEWIN_51
                            // units, where it stays on.
                            if (UnitTypeConstants.getUnitTypeFromSystemProvider() != UnitTypeConstants.KEEWIN_51) {

                                boolean State = finalWifi.setWifiEnabled(false);
                                Log.d(TAG, "Change wifi state back = " + State);
                            }
                        }

                        // On timeout the last empty read is not stored, so value remains null.
                        if (!StringUtils.isEmpty(wifiMacAddress))
                            value = wifiMacAddress;

                        // go3 is handed to the job's executor rather than run on the network
                        // executor's timer thread.
                        getExecutor().execute(WifiMacJob.this::go3);
                    }
                }
            }, ThreadEx.getNetworkExecutor(), 1, TimeUnit.SECONDS, TAG + ":loop");

        } else {

            value = wifiMacAddress;

            getExecutor().execute(WifiMacJob.this::go3);
        }
    }

    protected void go3() {
        onReadyPending();
    }
}
