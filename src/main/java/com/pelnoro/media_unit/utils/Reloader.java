/*
 * Unloads the app with an AppUnloader and, once it reports ready, hands go2 to the job's executor,
 * where PLSystemAPI reloads the app with the stored reason. go2 is protected so a subclass such as
 * Rebooter can swap the final action while keeping the unload sequence.
 */
package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

public class Reloader extends Job<Reloader> {
    private static final String TAG = "Reloader";

    protected String reason;

    protected Reloader(String reason) {
        this.reason = reason;
    }

    public static void go(String reason) {
        new Reloader(reason).go();
    }

    @Override
    protected void go1() {
        Log.d(TAG, "Unloading app...");
        PLLog.w("Unloading app...");

        AppUnloader appUnloader = new AppUnloader();
        // The one-time listener is registered before appUnloader.go() starts, so it is already in
        // place when the unloader reports ready.
        appUnloader.OnBusyListeners.addOnce(
                new OnReadyListener<AppUnloader>() {
                    @Override
                    public void onReady(AppUnloader item) {
                        Log.d(TAG, "Unloaded app");
                        getExecutor().execute(() -> go2());
                    }
                });
        appUnloader.go();
    }

    protected void go2() {
        Log.d(TAG, "Reloading app...");
        PLLog.w("Reloading app...");
        PLSystemAPI.reload(reason);
    }
}
