/*
 * Captures the screen to a timestamped PNG in SCREENSHOTS and hands the result to onFile. go1
 * prepares the path and starts the capture on the UI thread. A one-shot listener on the
 * ScreenCapture then reports the file, or null when the capture wrote nothing.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.ScreenCapture;
import com.pelnoro.media_unit.views.DebugView;
import com.pelnoro.media_unit.views.PLLogView;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpUtils;

public class PLUploadScreenshotJob extends PLUploadJob<PLUploadScreenshotJob> {

    private final String TAG=PLUploadScreenshotJob.class.getSimpleName();

    public PLUploadScreenshotJob(String url) {
        super();
        this.url = url;
        this.extension = "png";
    }

    private void captureScreen() {
        ScreenCapture sc = new ScreenCapture();
        // addOnce ties the handler to a single completion. A zero length from FileEx.length is
        // treated as no screenshot.
        sc.OnBusyListeners.addOnce(new OnReadyListener<ScreenCapture>() {
            @Override
            public void onReady(ScreenCapture sender) {
                if(FileEx.length(file) == 0) {
                    Log.d(TAG, "Got no screenshot");
                    onFile(null);
                } else {
                    onFile(file);
                }
            }
        });
        // The debug and log overlays are drawn unless the url's nooverlays query parses as true.
        if (!NumberUtils.parseBool(HttpUtils.getQuery(url, "nooverlays"))) {
            sc.addOverlay(DebugView.getInstance());
            sc.addOverlay(PLLogView.getInstance());
        }
        // The target must be set before go(), so the capture writes to the file the listener
        // checks.
        sc.file = file;
        sc.go();
    }

    @Override
    protected void go1() {
        file = PLStorage.getFile(PLStorageFolderConstants.SCREENSHOTS,"screenshot_" + System.currentTimeMillis() + ".png");
        FileEx.mkdirs(file.getParentFile());
        ThreadEx.runOnUIThread(()->captureScreen());
    }
}
