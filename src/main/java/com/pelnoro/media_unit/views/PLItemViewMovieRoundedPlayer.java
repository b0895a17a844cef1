/*
 * Plays a video file through a MediaPlayer that this class manages itself, rendering it into a
 * VideoTextureView with a poster shown over it until frames arrive. reloadVideo prepares the
 * player for the current file and skips files that are already loaded. Either the prepared
 * callback or onActivate seeks to the time elapsed since started. The seek-complete listener then
 * starts playback once and reveals the video view. The flags isPrepared, isStarted, isPlayed and
 * isVisible track that progress and are reset for each new file. onPause releases the player, and
 * onResume builds it again through reloadVideo(true).
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.controls.ImageViewEx;
import com.pelnoro.media_unit.enums.VideoPosterKindConstants;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.Date;

public class PLItemViewMovieRoundedPlayer extends PLItemViewMovieBase {

    private static final String TAG = "VideoMediaPlayer";

    protected MediaPlayer player;
    protected VideoTextureView vwVideo;
    /**
     * The file currently loaded into player; reloadVideo compares against it to skip repeated
     * loads, and null forces a fresh load.
     */
    protected File playingVideo;
    /**
     * True once start() has been called for the current activation; it keeps the seek-complete
     * listener from starting twice.
     */
    protected boolean isPlayed = false;
    /**
     * True once the seek to the start offset has been issued for the current activation.
     */
    protected boolean isStarted = false;
    protected boolean isVisible = false;
    protected boolean isPrepared = false;
    /**
     * Reference time for getOffset; set on each activation or through setStarted.
     */
    protected Date started;

    // region Init

    public PLItemViewMovieRoundedPlayer(Context context) {
        super(context);
    }

    public PLItemViewMovieRoundedPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieRoundedPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_movie_roundedplayer);
        vwVideo = (VideoTextureView) findViewById(R.id.vwVideo);
        imgPosterFirst = (ImageViewEx) findViewById(R.id.imgPosterFirst);
        imgPosterLast = (ImageViewEx) findViewById(R.id.imgPosterLast);

        vwVideo.setSurfaceTextureListener(onSurfaceTextureListener);

        reloadData();
    }

    // endregion

    // region Reloading

    @Override
    protected void reloadData() {
        if (object == null) {
            return;
        }

        if (vwContents == null) {
            return;
        }

        imgPosterFirst.setLayoutParams(getVideoLayoutParams());
        imgPosterLast.setLayoutParams(getVideoLayoutParams());
        vwVideo.setLayoutParams(getVideoLayoutParams());

        reloadCornerRadius();
        reloadVideo();
    }

    protected void reloadVideo(boolean forceReset) {
        if (forceReset) {
            resetVideo();
        }
        reloadVideo();
    }

    protected void resetVideo() {
        if (player != null) {
            player.stop();
            // The view lets go of the player before release, so a later setMediaPlayer or
            // surface teardown does not call setSurface on a released player.
            vwVideo.setMediaPlayer(null);
            player.release();
            player = null;
        }
        // Clearing the loaded file makes the next reloadVideo load it again even if getFile is
        // unchanged.
        playingVideo = null;
        setVisible(false);
    }

    protected void reloadVideo() {
        // If the same file is already loaded, the player and its flags are left exactly as they
        // are.
        if (getFile().equals(playingVideo))
            return;

        // The first poster covers the view while the new file prepares; the video view is revealed
        // later by the rendering-start info or by seek completion.
        reloadPoster(VideoPosterKindConstants.FIRST);
        showPoster(VideoPosterKindConstants.FIRST);

        playingVideo = getFile();
        Log.d(TAG, "Loading " + object.id + " video from " + getFile().getAbsolutePath());
        // The flags are reset so the new file goes through prepare, seek and start again.
        isPlayed = false;
        isStarted = false;
        isPrepared = false;

        // The player and its listeners are created once and reused for later files through reset;
        // only resetVideo discards it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnSeekCompleteListener(onSeekCompleteListener);
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks errors as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    return true;
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The first rendered frame reveals the video view, replacing the poster.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        if (!isVisible) {
                            setVisible(true);
                        }
                    }
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Callbacks from a player that has since been replaced are ignored.
                    if (player != mediaPlayer)
                        return;

                    if (object.sound) {
                        mediaPlayer.setVolume(object.volumeLevel, object.volumeLevel);
                    }
                    else {
                        mediaPlayer.setVolume(0, 0);
                    }
                    isPrepared = true;

                    // The player only seeks and starts when this item is playing on top; otherwise
                    // onActivate does it later because isPrepared is true and isStarted is false.
                    if (isPlayingOnTop()) {
                        isStarted = true;

                        Log.d(TAG, "starting " + object.id);

                        // For example, if started was 3500 ms ago the player seeks to 3500; if it
                        // was 800 ms ago it seeks to 0.
                        int offset = getOffset();
                        mediaPlayer.seekTo(offset);

                        // onSeekComplete is also invoked directly after 100 ms, so playback starts
                        // even if no seek event arrives; isPlayed keeps start from running twice.
                        ThreadEx.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onSeekCompleteListener.onSeekComplete(player);
                            }
                        }, 100);
                    }
                }
            });

            vwVideo.setMediaPlayer(player);
        }

        // reset returns a reused player to the idle state, which setDataSource requires.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            player.setDataSource(getContext(), getUri());
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            player.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    private int getOffset() {
        // Gives the milliseconds since started, or 0 when started is null or less than 1000 ms
        // have passed; the long difference is cast to int.
        int diff = 0;

        if (started != null) {
            Date now = new Date();
            diff = (int) (now.getTime() - started.getTime());
        }
        if (diff < 1000) {
            diff = 0;
        }
        return diff;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    // region Listeners

    private final MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            Log.d(TAG, "Seek complete");
            // Playback starts only while the view is attached to a window, and only once per
            // activation.
            if (isAttachedToWindow()) {
                Log.d(TAG, "Start player" + object.id);

                if (!isPlayed) {
                    isPlayed = true;
                    Log.d(TAG, "Start player" + object.id + "!");
                    player.start();
                }
            }

            // The video is shown only after prepare has finished and the start seek has been
            // issued.
            if (isPrepared) {
                if (!isVisible && isStarted) {
                    setVisible(true);
                }
            }
        }
    };

    // endregion

    // region State

    @Override
    public void onDeactivate() {
        if (player != null) {
            Log.d(TAG, "Stopping " + object.id + " video from " + getFile().getAbsolutePath());

            // Only a started player is paused; clearing the flags makes the next onActivate seek
            // and start again on the still-prepared player.
            if (isStarted) {
                try {
                    if ((player != null) && (player.isPlaying())) {
                        player.pause();
                    }
                } catch (Exception e) {
                }

                isStarted = false;
                isPlayed = false;
            }
            setVisible(false);
        }
        super.onDeactivate();
    }

    @Override
    public void onActivate() {
        // This is reset on each activation, so the seek below normally goes to 0, while a prepare
        // that finishes later seeks by the time passed since activation.
        started = new Date();

        if (player != null) {
            Log.d(TAG, "Playing " + object.id + " video from " + getFile().getAbsolutePath());
            if ((isPrepared) && (!isStarted)) {
                isStarted = true;
                try {
                    int offset = getOffset();
                    Log.d(TAG, "Playing with offset " + offset);
                    player.seekTo(offset);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    reloadVideo(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ThreadEx.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onSeekCompleteListener.onSeekComplete(player);
                    }
                }, 100);
            }
        }
        super.onActivate();
    }

    private void setVisible(boolean visible) {
        // The method does nothing when the state is unchanged, so openVideo and onRender run only
        // on a change to visible.
        if (isVisible == visible)
            return;

        isVisible = visible;
        vwVideo.setVisibility(isVisible
                ? View.VISIBLE
                : View.INVISIBLE);

        if (isVisible) {
            vwVideo.openVideo();
        }
        if (visible) {
            onRender();
        }
    }

    @Override
    public void onResume() {
        // resetVideo cleared playingVideo, so the current file is loaded again with a new player.
        reloadVideo(true);
    }

    @Override
    public void onPause() {
        vwVideo.pause();
        resetVideo();
    }

    @Override
    public void reload() {
    }

    // endregion
}
