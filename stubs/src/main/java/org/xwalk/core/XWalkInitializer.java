// Stand-in for Crosswalk (not served by any registry): reports that the Crosswalk runtime is not available, so the Android WebView path carries web items.
package org.xwalk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Starts the Crosswalk runtime; here there is none, so initAsync reports a failure on the main thread. */
public class XWalkInitializer {

    private final XWalkInitListener listener;

    public XWalkInitializer(XWalkInitListener listener, Activity activity) {
        this.listener = listener;
    }

    public void initAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onXWalkInitStarted();
            listener.onXWalkInitFailed();
        });
    }

    public interface XWalkInitListener {
        void onXWalkInitStarted();

        void onXWalkInitCancelled();

        void onXWalkInitFailed();

        void onXWalkInitCompleted();
    }
}
