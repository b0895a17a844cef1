package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.ApplicationEx;

/**
 * Application class whose onCreate only defers to ApplicationEx and adds no work of its own.
 */
public class BaseApplication extends ApplicationEx {

    private static final String TAG = BaseApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
