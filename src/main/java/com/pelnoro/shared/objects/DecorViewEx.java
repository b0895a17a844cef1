package com.pelnoro.shared.objects;

import android.view.View;

public class DecorViewEx {

    /**
     * Hides the status and navigation bars in sticky immersive mode, and sets the flags again
     * whenever the status bar comes back.
     */
    public static void enableImmersiveMode(View root) {
        root.setSystemUiVisibility(getImmersiveModeFlags());
        // To keep the bars hidden, you can create an OnSystemUiVisibilityChangeListener.
        root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only the status-bar flag is checked, but the whole flag set is applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { // NOTE: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION are used for hiding the navigation bar and View.SYSTEM_UI_FLAG_FULLSCREEN is used for hiding the status bar.
                    root.setSystemUiVisibility(getImmersiveModeFlags());
                }
            }
        });
    }

    /**
     * Only builds the flags. The LAYOUT_* flags keep content laid out as if the bars were hidden,
     * so it does not jump when they show.
     */
    private static int getImmersiveModeFlags() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
}
