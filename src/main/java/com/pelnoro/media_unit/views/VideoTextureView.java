package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that shows the video of a MediaPlayer. The player gets a surface on the texture as
 * soon as both exist; a listener set by the caller still receives every texture callback.
 */
public class VideoTextureView extends TextureView {

    private MediaPlayer mediaPlayer;
    private Surface surface;

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(null);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(null);
    }

    @Override
    public void setSurfaceTextureListener(final SurfaceTextureListener listener) {
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                openVideo();
                if (listener != null)
                    listener.onSurfaceTextureAvailable(texture, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                if (listener != null)
                    listener.onSurfaceTextureSizeChanged(texture, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                closeSurface();
                return listener == null || listener.onSurfaceTextureDestroyed(texture);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                if (listener != null)
                    listener.onSurfaceTextureUpdated(texture);
            }
        });
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // A surface takes one producer at a time, so the previous player lets go of it first.
        if (this.mediaPlayer != null && this.mediaPlayer != mediaPlayer && surface != null)
            this.mediaPlayer.setSurface(null);
        this.mediaPlayer = mediaPlayer;
        openVideo();
    }

    /**
     * Hands the texture's surface to the player. Does nothing until both the player and the
     * texture exist.
     */
    public void openVideo() {
        SurfaceTexture texture = getSurfaceTexture();
        if (mediaPlayer == null || texture == null)
            return;
        if (surface == null)
            surface = new Surface(texture);
        mediaPlayer.setSurface(surface);
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    private void closeSurface() {
        if (surface == null)
            return;
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
    }
}
