/*
 * Keeps a set of log listeners that is itself a listener. onLog passes each entry to every member.
 * When built with useMainLooper, a call made off the main thread is first posted to the UI thread
 * and replayed there.
 */
package com.pelnoro.shared.objects;

import android.os.Looper;

import java.util.HashSet;

public class OnLogListeners<T> extends HashSet<OnLogListener<T>> implements OnLogListener<T> {

    private boolean useMainLooper;

    public OnLogListeners() {
        this(false);
    }

    public OnLogListeners(boolean useMainLooper) {
        this.useMainLooper = useMainLooper;
    }

    @Override
    public void onLog(String entry) {
        if (ListsEx.isEmpty(this)) return;

        // The check compares against the main looper's thread, so a call already on the UI thread
        // dispatches at once and is not posted again.
        if (this.useMainLooper && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            ThreadEx.runOnUIThread(() -> onLog(entry));
            return;
        }

        for (OnLogListener<T> listener : this) {
            listener.onLog(entry);
        }
    }
}
