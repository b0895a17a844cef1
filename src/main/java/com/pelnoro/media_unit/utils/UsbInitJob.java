/*
 * Waits for PLUsbManager to report an approved USB device, polling on a shared single-thread
 * executor with delays from BackoffAlgorithm bounded by 100 and 2000. Polling ends when a device
 * appears or when getDurationSinceStart() reaches the timeout, and onReadyPending() is called in
 * both cases.
 */
package com.pelnoro.media_unit.utils;

import com.pelnoro.media_unit.objects.BackoffAlgorithm;
import com.pelnoro.media_unit.usb.PLUsbManager;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.concurrent.Executor;

public class UsbInitJob extends Job<UsbInitJob> {
    private static final Executor usbInitExecutor = ExecutorsEx.newSingleThreadExecutor();

    private static final int TIMEOUT_INTERVAL_MIN = 100;
    private static final int TIMEOUT_INTERVAL_MAX = 2000;

    private final int timeout;
    /**
     * Attempt number passed to the backoff so later polls wait longer.
     */
    private int counter;

    public UsbInitJob(int timeout) {
        this.timeout = timeout;
    }

    @Override
    protected Executor getExecutor() {
        return usbInitExecutor;
    }

    @Override
    protected void go1() {
        counter++;

        if (PLUsbManager.getInstance().getApprovedDevice() == null) {
            // The timeout is compared with getDurationSinceStart(), so it must use that method's
            // units.
            if (getDurationSinceStart() < timeout) {
                int delay = BackoffAlgorithm.getValue(TIMEOUT_INTERVAL_MIN,
                        TIMEOUT_INTERVAL_MAX,
                        counter);
                ThreadEx.runOnExecutor(getExecutor(), this::go1, delay);
                return;
            }
        }

        onReadyPending();
    }
}
