// Stand-in for Crosswalk (not served by any registry): Chromium UI resource ids; the engine's resources are not in this app.
package org.chromium.ui;

/** Chromium UI resources. None exist in this app, so the id is 0 (no resource; a background set from it is cleared). */
public final class R {

    private R() {
    }

    public static final class dimen {
        public static final int color_picker_gradient_margin = 0;

        private dimen() {
        }
    }
}
