package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.shared.objects.Job;

import java.util.concurrent.Executor;

public class PLSyncLoaderJob extends Job<PLSyncLoaderJob> {
    private final static String TAG = "PLSyncLoaderJob";

    @Override
    protected Executor getExecutor() {
        // Runs on the same executor that PLSyncJob provides.
        return PLSyncJob.getSyncExecutor();
    }

    @Override
    protected void go1() {
        Log.d(TAG, "Loader.1");

        Log.d(TAG, "Loader.2");

        // Readiness is signalled right away; no loading happens between the log markers.
        onReadyPending();

        Log.d(TAG, "Loader.3");
    }
}
