package com.pelnoro.media_unit.utils;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.utils.logs.PLTrackingLog;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.AsyncWriter;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

/**
 * Unloads the running app before a reload or reboot: playback is stopped on the UI thread and
 * pending log writes are flushed.
 */
public class AppUnloader extends Job<AppUnloader> {
    private static final String TAG = AppUnloader.class.getSimpleName();

    @Override
    protected void go1() {
        ThreadEx.runOnUIThread(() -> {
            try {
                PLScreenView screen = PLScreenView.getInstance();
                if (screen != null) {
                    Log.d(TAG, "Stopping playback");
                    screen.setPlaybackState(PLPlaybackState.STOPPED);
                }
                PLTrackingLog.onAppStop();
                AsyncWriter.flushAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onReady();
        });
    }
}
