/*
 * Keeps a set of status listeners that is itself a listener, so one call reaches every member.
 * With useMainLooper set, a call made on another thread is posted to the UI thread instead of
 * running on the caller's thread.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.HashSet;

public class OnStatusChangedListeners<T> extends HashSet<OnStatusChangedListener<T>> implements OnStatusChangedListener<T> {
    private boolean useMainLooper;

    public OnStatusChangedListeners() {
        this(false);
    }

    public OnStatusChangedListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;
    }

    @Override
    public void onStatusChanged(T status) {
        if (ListsEx.isEmpty(this)) return;

        // The status is captured by the lambda and sent again on the UI thread, where this check
        // fails and the loop runs. Listeners added before that post runs are included.
        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(() -> onStatusChanged(status));
            return;
        }

        for (OnStatusChangedListener<T> listener : this) {
            listener.onStatusChanged(status);
        }
    }
}
