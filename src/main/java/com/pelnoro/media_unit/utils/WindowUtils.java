/*
 * Resolves the window decor view for a given activity or for ApplicationEx's current activity.
 */
package com.pelnoro.media_unit.utils;

import android.app.Activity;
import android.view.View;

public class WindowUtils {
    private static View getDecorView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View getDecorView() {
        return getDecorView(ApplicationEx.getCurrentActivity());
    }

    public static void hideSystemUI(Activity activity) {
    }

    public static void showSystemUI(Activity activity) {
    }
}
