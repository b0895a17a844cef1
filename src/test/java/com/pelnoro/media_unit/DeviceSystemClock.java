package com.pelnoro.media_unit;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's SystemClock.sleep, for runs that start ActivityMain: on a device it blocks the calling thread, while
 * Robolectric's moves the clock at once, so the ANR watchdog's thread would find the main thread unresponsive and
 * reload the app (System.exit).
 */
@Implements(SystemClock.class)
public class DeviceSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
