/*
 * Answers ping broadcasts once this app's process is seen running. start takes a partial wake lock
 * and registers for the ping action on the constructor's context. Each ping spawns a thread that
 * polls the running processes, then builds a RETURN_DATA reply on the UI thread, addressed to the
 * sender's package, echoing any UUID and stamping elapsedTime. stop unregisters and releases the
 * lock, after which pings get no reply.
 */
package com.pelnoro.media_unit.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLAppConstants;
import com.pelnoro.media_unit.enums.PLSystemExtraConstants;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.utils.WakeLockUtils;
import com.pelnoro.shared.objects.ActivityManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PingReceiver extends BroadcastReceiver {

    private static final String TAG = PingReceiver.class.getSimpleName();

    private final Context context;
    /**
     * Non-null only between start and stop; waitForRunning treats null as stopped.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * True when any running process name contains the media unit code. The two window lookups only
     * log and have their own catches, so a missing ActivityMain does not end the check. Any other
     * failure, such as a null process list in the loop, yields false.
     */
    private boolean isRunning() {

        try {

            List<ActivityManager.RunningAppProcessInfo> procInfos = ActivityManagerEx.getInstance().getRunningAppProcesses();

            Log.d(TAG, "Found " + ListsEx.size(procInfos) + " running processes");

            try {

                Log.d(TAG, "Found window = " + (ActivityMain.getInstance().getWindow() != null));

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                Log.d(TAG, "Found root window = " + (ActivityMain.getInstance().getWindow().getDecorView().getRootView() != null));

            } catch (Exception e) {
                e.printStackTrace();
            }

            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {

                if (StringUtils.contains(procInfo.processName, PLAppConstants.MEDIA_UNIT.getCode())) {

                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks up to 10 times, sleeping 1 second after each failed check but the last: a process
     * that never appears costs 10 checks and 9 sleeps, about 9 seconds, before false.
     */
    private boolean waitForRunning() {

        if (context == null) {
            return false;
        }

        if (wakeLock == null) {
            return false;
        }

        int timeout = 10;

        while (!isRunning()) {

            timeout--;
            if (timeout <= 0) {
                return false;
            }

            SystemClock.sleep(1000);
        }

        return true;
    }

    @Override
    public void onReceive(Context context, final Intent ref) {

        // Registered receivers run onReceive on the main thread by default, so the sleeping wait
        // happens on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!waitForRunning())
                    return;

                // The answer still goes out from the UI thread, so only a responsive unit answers.
                ThreadEx.runOnUIThread(() -> {
                    Log.d(TAG, String.format(Locale.ENGLISH, "Ping received, time = %d", SystemClock.elapsedRealtime()));

                    Intent intent = getResponse(ref);
                    intent.putExtra("elapsedTime", SystemClock.elapsedRealtime());

                    sendBroadcast(intent);
                });
            }
        }).start();
    }

    private void sendBroadcast(Intent ref) {
        try {

            ContextEx.getInstance().sendBroadcast(ref);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent getResponse(Intent ref) {

        final Intent intent = new Intent(PLSystemIntentConstants.RETURN_DATA.getCode());

        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The reply is limited to the package named in the sender extra;
        // FLAG_INCLUDE_STOPPED_PACKAGES also lets it reach that package while stopped.
        intent.setPackage(ref.getStringExtra(PLSystemExtraConstants.SENDER.getCode()));

        // The request's UUID is copied only when present, so the reply can be paired with its
        // request.
        if (ref.hasExtra(PLSystemExtraConstants.UUID.getCode()))
            intent.putExtra(PLSystemExtraConstants.UUID.getCode(), ref.getStringExtra(PLSystemExtraConstants.UUID.getCode()));

        return intent;
    }

    public void start() {

        // The wake lock is taken before registering and stays held even if registration fails.
        wakeLock = WakeLockUtils.acquire(PowerManager.PARTIAL_WAKE_LOCK, "pelnoro:pingreceiver", 0);
        Log.d(TAG, "PingReceiver started");

        try {

            this.context.registerReceiver(this, new IntentFilter(PLSystemIntentConstants.PING_PONG.getCode()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {

        Log.d(TAG, "PingReceiver stopped");

        try {

            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught so the lock is still released.
            this.context.unregisterReceiver(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        WakeLockUtils.release(wakeLock);
        wakeLock = null;
    }

    /**
     * Only stores the context; nothing is registered until start.
     */
    public PingReceiver(Context context) {

        Log.d(TAG, "PingReceiver initialized");

        this.context = context;
    }
}
