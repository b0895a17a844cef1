/*
 * Runs the same ExoPlayer playback as its parent but with a different layout. setContentView
 * discards the requested id and always inflates itemview_movie_exoplayer_surfaceview, so the
 * parent's onInflate binds whatever video, poster and subtitle views that layout holds.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnoro.media_unit.R;

public class PLItemViewMovieExoPlayerSurfaceView extends PLItemViewMovieExoPlayer {

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(R.layout.itemview_movie_exoplayer_surfaceview);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public PLItemViewMovieExoPlayerSurfaceView(Context context) {
        super(context);
    }

    public PLItemViewMovieExoPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieExoPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
