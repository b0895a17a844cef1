/*
 * Plays a local video file in a VideoView that has a hidden MediaController attached. onInflate
 * calls reloadData, which sizes the view and sets the path. The MediaPlayer instance only becomes
 * available in the prepared callback, which stores it in player. Playback starts either in that
 * callback, if the item is already active on top, or later in onActivate. onDeactivate stops and
 * drops the player and controller, and layout changes re-apply the video layout params to the
 * VideoView.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.utils.logs.PLLog;

import java.util.Locale;

public class PLItemViewMovieMediaPlayer extends PLItemViewMovieBase {

    private static final String TAG = "VideoMediaPlayer";

    protected MediaController controller;
    protected MediaPlayer player;
    protected VideoView vwVideo;

    @Override
    public void reload() {
        Log.d(this.getClass().getName(), "reload");
        // player is only set by the prepared callback, so reload does nothing before the first
        // prepare or after onDeactivate has cleared it.
        if (player != null) {
            reloadVideo();
        }
    }

    // region Init

    public PLItemViewMovieMediaPlayer(Context context) {
        super(context);
    }

    public PLItemViewMovieMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_movie_mediaplayer);
        // vwVideo must be assigned before reloadData, which returns early while it is null.
        vwVideo = (VideoView) findViewById(R.id.vwVideo);

        reloadData();
    }

    // endregion

    // region Reloading

    @Override
    protected void reloadData() {
        if (object == null) {
            return;
        }

        if (vwVideo == null) {
            return;
        }

        reloadVideoSize();
        reloadVideo();
    }

    // endregion

    // region State

    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate");

        // A non-null player means prepare has finished; playback always restarts from position 0
        // here, and if prepare is still pending, onPrepared starts playback itself.
        if ((player != null) && (!player.isPlaying())) {
            Log.d(TAG, "Playing video from " + getFile().getAbsolutePath());
            vwVideo.seekTo(0);
            vwVideo.start();
            onRender();
        }
        super.onActivate();
    }

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate");
        // Failures from pause, stop or the controller are swallowed so the base class deactivation
        // still runs when the player is in a bad state.
        try {
            if ((player != null) && (player.isPlaying())) {
                player.pause();
            }
        }
        catch (Exception e) { }
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception e) { }
            // With player cleared, onActivate and reload do nothing until a new prepare assigns it
            // again.
            player = null;
        }
        try {
            if (controller != null) {
                controller.setAnchorView(null);
            }
            controller = null;
        }
        catch (Exception e) { }

        super.onDeactivate();
    }

    // endregion

    // region Video

    protected void reloadVideo() {
        Log.d(this.getClass().getName(), "Loading video from " + getFile().getAbsolutePath());

        // A fresh controller is built on every reload and kept GONE, so no playback controls
        // appear on screen.
        controller = new MediaController(vwVideo.getContext());
        controller.setVisibility(View.GONE);
        controller.setAnchorView(vwVideo);
        vwVideo.setMediaController(controller);
        vwVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                try {
                    PLLog.w(String.format(Locale.ENGLISH, "Error while playing %s (%d, %d)", getFile().getAbsolutePath(), what, extra));
                }
                catch (Exception e) { }
                // Returning true tells VideoView the error is handled, so its own error handling
                // is skipped after the warning is logged.
                return true;
            }
        });
        vwVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onPrepared");
                // The same level is applied to both channels; with sound off the player is muted
                // instead.
                if (object.sound) {
                    mediaPlayer.setVolume(object.volumeLevel, object.volumeLevel);
                }
                else {
                    mediaPlayer.setVolume(0, 0);
                }
                mediaPlayer.setLooping(false);

                player = mediaPlayer;
                // Prepare can finish after activation; starting here covers that case, while an
                // item that is not on top waits for onActivate.
                if (isActiveOnTop()) {
                    Log.d(TAG, "onPrepared resume");
                    player.start();
                    onRender();
                }
            }
        });
        // Setting the path begins asynchronous preparation, which ends in the onPrepared callback
        // above.
        vwVideo.setVideoPath(getFile().getAbsolutePath());
    }

    // endregion

    // region Layout

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);

        reloadVideoSize();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Posted to the view's message queue, so the video size is recomputed after this call
        // returns and not inside it.
        post(this::reloadVideoSize);
    }

    private void reloadVideoSize() {
        if (vwVideo == null)
            return;

        vwVideo.setLayoutParams(getVideoLayoutParams());
        requestLayout();
    }

    // endregion

    // region Rendering

    @Override
    public boolean hasOverlappingRendering() {
        // false tells the framework no offscreen buffer is needed when this view is drawn with
        // alpha.
        return false;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    // endregion
}
