/*
 * Creates the PLRemoteControl singleton on the UI thread one second after startup, registering it
 * for key events.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.shared.objects.ThreadEx;

public class PLRemoteControlService
{
    private static final String TAG = PLRemoteControlService.class.getSimpleName();

    public static void onStartup()
    {
        Log.d(TAG, "onStartup");
        ThreadEx.runOnUIThread(PLRemoteControl::getInstance, 1000);
    }
}
