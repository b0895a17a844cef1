package com.pelnoro.media_unit.utils;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.yuneec.videostreaming.VideoPlayerException;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays an RTSP stream through android.media.MediaPlayer onto a given surface. mMediaPlayer is the
 * IMediaPlayer view of the player, on which callers set the prepared and video size listeners.
 */
public class RTSPPlayer2 {
    private static final String TAG = RTSPPlayer2.class.getSimpleName();

    public IMediaPlayer mMediaPlayer;

    private MediaPlayer player;
    private boolean prepared;
    private IMediaPlayer.OnPreparedListener onPreparedListener;

    public void initializePlayer() {
        final MediaPlayer player = new MediaPlayer();
        this.player = player;
        prepared = false;

        mMediaPlayer = new IMediaPlayer() {
            @Override
            public void setOnPreparedListener(OnPreparedListener listener) {
                onPreparedListener = listener;
            }

            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                // MediaPlayer reports no sample aspect ratio, so pixels count as square (1:1).
                player.setOnVideoSizeChangedListener(listener == null ? null
                        : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
            }
        };

        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null)
                onPreparedListener.onPrepared(mMediaPlayer);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "Playback error " + what + " / " + extra);
            return false;
        });
    }

    /**
     * Sets the stream address and starts preparing it; the prepared listener fires when it is
     * ready to start.
     */
    public void setDataSource(String url) throws VideoPlayerException, IOException {
        Log.d(TAG, "setDataSource " + url);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IllegalStateException e) {
            throw new VideoPlayerException("Cannot open " + url + ": " + e);
        }
    }

    public void setSurface(Surface surface) throws VideoPlayerException {
        try {
            player.setSurface(surface);
        } catch (IllegalStateException e) {
            throw new VideoPlayerException("Cannot set surface: " + e);
        }
    }

    public void setVolume(int left, int right) {
        player.setVolume(left, right);
    }

    public void start() {
        player.start();
    }

    /**
     * A prepared player is stopped; one still preparing is reset, which cancels the preparation.
     */
    public void stop() throws VideoPlayerException {
        try {
            if (prepared)
                player.stop();
            else
                player.reset();
            prepared = false;
        } catch (IllegalStateException e) {
            throw new VideoPlayerException("Cannot stop: " + e);
        }
    }

    public void releasePlayer() throws VideoPlayerException {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
