/*
 * Returns the system UsbManager from the shared ContextEx.
 */
package com.pelnoro.media_unit.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.pelnoro.shared.objects.ContextEx;

public class UsbManagerUtils {
    public static UsbManager getInstance() {
        return (UsbManager) ContextEx.getInstance().getSystemService(Context.USB_SERVICE);
    }
}
