package com.pelnoro.media_unit.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

/**
 * Plays an animated GIF file through android.graphics.Movie, looping, scaled to fit the view and
 * centred.
 */
public class GifMovieView extends View {
    private static final String TAG = GifMovieView.class.getSimpleName();

    /**
     * Frame time used when the GIF reports no duration.
     */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    private long movieStart;

    public GifMovieView(Context context) {
        super(context);
        // Movie does not draw on a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setSource(String path) {
        movie = Movie.decodeFile(path);
        if (movie == null)
            Log.w(TAG, "Cannot decode " + path);
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0)
            return;

        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        movie.setTime((int) ((now - movieStart) % duration));

        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        invalidate();
    }
}
