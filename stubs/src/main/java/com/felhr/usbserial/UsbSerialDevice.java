// Stand-in for UsbSerial (not served by any registry): the driver factory; no drivers are included, so it opens nothing.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** Base of the USB serial drivers. */
public abstract class UsbSerialDevice implements UsbSerialInterface {

    /** The driver for the device, or null when no driver supports it; with no drivers here, always null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return null;
    }
}
