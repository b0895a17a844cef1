/*
 * Chooses which movie view class to use, and adds emulator and opacity behaviour on top of the
 * MediaPlayer view. getSubclass caches its choice in a static field: the two listed device models
 * get PLItemViewMovieMediaPlayer and every other model gets the ExoPlayer view.
 * getSubclassForObject swaps in the ExoPlayer SurfaceView variant when the item's "uhd"
 * experimental option is set.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.pelnoro.media_unit.objects.PLItemMovie;
import com.pelnoro.shared.objects.SysUtils;

public class PLItemViewMovie extends PLItemViewMovieMediaPlayer {
    private static Class<?> _subclass;

    private static boolean isExoPlayerSupported() {
        if ("Nexus 7".equals(Build.MODEL)) {
            return false;
        }
        if ("Nexus 5".equals(Build.MODEL)) {
            return false;
        }
        return true;
    }

    public static Class<?> getSubclass() {
        if (_subclass == null) {
            if (!isExoPlayerSupported()) {
                _subclass = PLItemViewMovieMediaPlayer.class;
            } else {
                _subclass = PLItemViewMovieExoPlayer.class;
            }
        }
        return _subclass;
    }

    public static Class<?> getSubclassForObject(PLItemMovie object) {
        Class<?> subclass = getSubclass();
        // The uhd swap applies only when the ExoPlayer view was chosen; MediaPlayer devices keep
        // their class.
        if (object.getExperimentalOptions().getBool("uhd")) {
            if (subclass == PLItemViewMovieExoPlayer.class) {
                subclass = PLItemViewMovieExoPlayerSurfaceView.class;
            }
        }
        return subclass;
    }

    @Override
    protected void reloadVideo() {
        // On an emulator the video is never loaded.
        if (SysUtils.isEmulator()) {
            return;
        }
        super.reloadVideo();
    }
    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public PLItemViewMovie(Context context) {
        super(context);
    }

    public PLItemViewMovie(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovie(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
