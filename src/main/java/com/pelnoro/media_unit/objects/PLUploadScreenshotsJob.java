/*
 * Takes a series of screenshots, each through its own PLUploadScreenshotJob on the same url. go1
 * runs one child job per call. When that job reports ready, go1 is scheduled again after interval,
 * until counter reaches zero.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.OnReadyListener;
import com.pelnoro.shared.objects.ThreadEx;

public class PLUploadScreenshotsJob extends PLUploadJob<PLUploadScreenshotJob> {

    private final String TAG=PLUploadScreenshotJob.class.getSimpleName();

    private static final int MIN_COUNT = 1;
    private static final int MAX_COUNT = 100;
    private static final int MIN_INTERVAL = 60;

    private int count;
    private int interval;
    private int counter;

    public PLUploadScreenshotsJob(String url, int count, int interval) {
        super();
        this.url = url;
        // Example: count 0 becomes 1, count 250 becomes 100, and interval 10 becomes 60.
        this.count = Math.max(MIN_COUNT, Math.min(MAX_COUNT, count));
        this.interval = Math.max(MIN_INTERVAL, interval);
        // counter starts at the clamped count and drops by one per child job.
        this.counter = this.count;
    }

    @Override
    protected void go1() {
        // A counter of zero ends the series through onReadyPending.
        if (counter <= 0) {
            onReadyPending();
            return;
        }
        counter--;
        final PLUploadScreenshotJob job = new PLUploadScreenshotJob(url);
        job.OnBusyListeners.add(new OnReadyListener<PLUploadScreenshotJob>() {
            @Override
            public void onReady(PLUploadScreenshotJob sender) {
                ThreadEx.runOnBackgroundThread(()->getExecutor().execute(PLUploadScreenshotsJob.this::go1), interval);
            }
        });
        job.go();
    }
}
