/*
 * Web item view whose overrides tune the base web view: it reports no overlapping rendering and an
 * opaque surface, bypasses the cache, skips redirect checks, allows media playback and suppresses
 * load errors.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;

public class PLItemViewYoutube extends PLItemViewWeb {
    private final String TAG = "PLItemViewYoutube";

    public PLItemViewYoutube(Context context) { super(context); }
    public PLItemViewYoutube(Context context, AttributeSet attrs) { super(context, attrs); }
    public PLItemViewYoutube(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets Android apply alpha without drawing into an offscreen buffer.
        return false;
    }

    @Override
    public boolean isOpaque() {
        // Returning true tells the framework this view covers all its pixels, so views behind it
        // need not be drawn.
        return true;
    }

    @Override
    protected boolean isBypassingCache() {
        return true;
    }

    @Override
    protected boolean willCheckRedirects() {
        return false;
    }

    @Override
    protected boolean isMediaPlaybackAllowed() {
        return true;
    }

    @Override
    protected boolean isErrorSuppressed() {
        return true;
    }
}
