/*
 * Streams RTSP video through RTSPPlayer2 into a SurfaceView. The player is created in onActivate
 * and torn down in onDeactivate. The SurfaceHolder callbacks keep the player's surface in step
 * with the SurfaceView's lifecycle. The video size reported by the player is stored in size, and
 * getVideoSize uses it to scale into the item's output box with its scale mode, defaulting to
 * CONTAIN; a size change re-applies the layout params.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLScaleModeConstants;
import com.pelnoro.media_unit.utils.RTSPPlayer2;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.URI;
import com.yuneec.videostreaming.VideoPlayerException;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PLItemViewMovieRtsp extends PLItemViewMovieBase implements SurfaceHolder.Callback {

    private static final String TAG = "PLItemViewMovieRtsp";

    protected SurfaceView vwVideo;
    protected SizeEx size;
    protected RTSPPlayer2 player;

    // region Init

    public PLItemViewMovieRtsp(Context context) {
        super(context);
    }

    public PLItemViewMovieRtsp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieRtsp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_movie_rtsp);

        // Unlike the other item views, onInflate does not call reloadData here.
        vwVideo = (SurfaceView) findViewById(R.id.vwSurfacePlayer);
    }

    @Override
    public void setContentView(int layoutResId){
        // The argument is ignored, and the RTSP layout is always inflated.
        super.setContentView(R.layout.itemview_movie_rtsp);
    }


    // endregion

    // region State

    @Override
    public void onActivate() {
        acquirePlayer();
        super.onActivate();
    }

    protected void acquirePlayer() {
        // Only one player exists at a time; activating again while it exists does nothing.
        if (player == null) {

            try {
                player = new RTSPPlayer2();
                player.initializePlayer();
                if(vwVideo==null) Log.d(TAG, "No surface view?");

                if (vwVideo != null) {
                    // From here on, surface lifecycle events update the player's surface.
                    vwVideo.getHolder().addCallback(this);
                    vwVideo.setVisibility(View.VISIBLE);
                }

                try {

                    player.mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
                        Log.d(TAG, "Video size changed : " + width + "," + height + "," + sarNum + "," + sarDen);

                        // size is replaced only when the dimensions differ, so repeated reports of
                        // the same size cause no relayout.
                        if (!SizeEx.isEqual(size, width, height)) {
                            size = SizeEx.valueOf(width, height);

                            reloadVideoSize();
                        }
                    });

                    // With sound on, the volume is left at the player's default; it is only muted
                    // here.
                    if(!object.sound) {
                        player.setVolume(0,0);
                    }
                    // The current surface is handed over right away; surfaceCreated hands it over
                    // again once the surface exists.
                    player.setSurface(vwVideo.getHolder().getSurface());
                    player.mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(IMediaPlayer mp) {
                            try {
                                Log.d(TAG, "Video prepared");
                                // The stream starts playing as soon as it is prepared.
                                player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    player.setDataSource(getVideoUrl());


                } catch (IOException e) {
                    e.printStackTrace();
                } catch (VideoPlayerException e) { e.printStackTrace(); }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

    // region Reloading


    protected void reloadVideoSize() {
        // A null params value leaves the current layout untouched.
        FrameLayout.LayoutParams params = getVideoLayoutParams();
        if (params != null) {
            vwVideo.setLayoutParams(params);
        }
    }

    @Override
    protected void reloadData() {
        vwVideo.setLayoutParams(getVideoLayoutParams());
        reloadCornerRadius();
    }

    @Override
    protected SizeEx getVideoSize() {
        // Until the stream reports its size, the output box is used unchanged.
        if (size != null) {
            return PLScaleModeConstants.calculateSize(size
                    , SizeEx.valueOf(object.outWidth, object.outHeight)
                    , PLScaleModeConstants.coalesce(object.scaleMode, PLScaleModeConstants.CONTAIN));
        }
        return
                SizeEx.valueOf(object.outWidth, object.outHeight);
    }

    public String getVideoUrl() {
        // The item's link is passed through URI.withProtocol with "rtsp".
        return URI.withProtocol(object.getLink(), "rtsp");
    }

    // endregion

    // region State

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate");

        if (player != null) {

            try {

                // The player is stopped, the surface detached and the player released, in that
                // order; a VideoPlayerException skips the remaining steps, but player is still
                // cleared below.
                player.stop();
                player.setSurface(null);
                player.releasePlayer();

            } catch (VideoPlayerException e) {
                e.printStackTrace();
            }

            vwVideo.destroyDrawingCache();
            // Clearing player lets the next onActivate create a fresh one.
            player = null;
        }
        super.onDeactivate();
    }


    // endregion

    // region  Surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(player!=null) {
            try {
                player.setSurface(holder.getSurface());
            } catch (VideoPlayerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(player!=null) {
            try {
                player.setSurface(holder.getSurface());
            } catch (VideoPlayerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(player!=null) {
            try {
                // The player is detached from the destroyed surface so it no longer draws to it.
                player.setSurface(null);
            } catch (VideoPlayerException e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

}
