/*
 * Turns a broadcast's action and keyCode extras into a KeyEvent and hands it to the current
 * ActivityMain.
 */
package com.pelnoro.media_unit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.utils.ApplicationEx;

public class KeyReceiver extends BroadcastReceiver {

    private static final String TAG = "KeyReceiver";

    public KeyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Key receiver");
        try {

            // If the current activity is not ActivityMain the cast throws, and if it is null
            // onKeyEvent throws; both are caught below and only printed.
            ActivityMain activityMain = (ActivityMain) ApplicationEx.getCurrentActivity();

            // Missing extras default to 0, which is KeyEvent.ACTION_DOWN and KEYCODE_UNKNOWN.
            int action = intent.getIntExtra("action", 0);
            int keyCode = intent.getIntExtra("keyCode", 0);
            KeyEvent keyEvent = new KeyEvent(action, keyCode);

            activityMain.onKeyEvent(keyEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
