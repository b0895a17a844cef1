package com.pelnoro.media_unit.utils;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Base activity of the app. It keeps a weak reference to the latest created instance, so a
 * finished activity can still be collected.
 */
public class ActivityEx extends Activity {

    private static WeakReference<ActivityEx> instance;

    public static ActivityEx getInstance() {
        return instance != null ? instance.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = new WeakReference<>(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (getInstance() == this)
            instance = null;
        super.onDestroy();
    }
}
