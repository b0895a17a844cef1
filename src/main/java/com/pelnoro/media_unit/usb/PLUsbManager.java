package com.pelnoro.media_unit.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.pelnoro.media_unit.utils.LedUnit;
import com.pelnoro.media_unit.utils.UsbInitJob;
import com.pelnoro.media_unit.utils.UsbManagerUtils;
import com.pelnoro.shared.objects.OnReadyListener;

/**
 * Finds the USB device the app has been granted access to and starts the LED unit on it.
 */
public class PLUsbManager {
    private static final String TAG = PLUsbManager.class.getSimpleName();

    /**
     * How long startWhenReady waits for the system to grant a device, in milliseconds.
     */
    private static final int APPROVAL_TIMEOUT = 30000;

    private static PLUsbManager instance;

    public static synchronized PLUsbManager getInstance() {
        if (instance == null) {
            instance = new PLUsbManager();
        }
        return instance;
    }

    /**
     * The first attached device the app has permission for, or null.
     */
    public UsbDevice getApprovedDevice() {
        UsbManager usbManager = UsbManagerUtils.getInstance();
        if (usbManager == null)
            return null;

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device))
                return device;
        }
        return null;
    }

    /**
     * Waits until a device is granted (or the wait times out), then starts the LED unit on it. Without
     * a device the LED unit is started with none and reports the USB as not supported.
     */
    public void startWhenReady() {
        UsbInitJob job = new UsbInitJob(APPROVAL_TIMEOUT);
        job.OnBusyListeners.addOnce(new OnReadyListener<UsbInitJob>() {
            @Override
            public void onReady(UsbInitJob sender) {
                start();
            }
        });
        job.go();
    }

    private void start() {
        UsbDevice device = getApprovedDevice();
        UsbDeviceConnection connection = device != null ? UsbManagerUtils.getInstance().openDevice(device) : null;
        Log.d(TAG, "Starting led unit on " + (device != null ? device.getDeviceName() : "no device"));
        LedUnit.getInstance().start(device, connection);
    }
}
