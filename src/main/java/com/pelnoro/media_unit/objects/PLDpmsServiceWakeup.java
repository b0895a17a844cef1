/*
 * Lazily created singleton of PLDpmsService that onStartup starts; because isSupported returns
 * false, its screen-state callback returns immediately.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.utils.PLDpmsService;

public class PLDpmsServiceWakeup extends PLDpmsService {
    private static PLDpmsServiceWakeup instance = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static PLDpmsServiceWakeup getInstance() {
        if (instance == null) {
            instance = new PLDpmsServiceWakeup();
        }
        return instance;
    }

    public static boolean isSupported() {
        return false;
    }

    public static boolean isHdmiConnected() {
        return true;
    }

    public static void onStartup() {
        getInstance().start();
    }

    @Override
    protected void onState(boolean isScreenOn) {
        if (!isSupported()) {
            return;
        }
        if (isScreenOn || !isHdmiConnected()) {
        }
    }
}
