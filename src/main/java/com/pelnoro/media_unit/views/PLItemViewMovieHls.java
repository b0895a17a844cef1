/*
 * Streams the item's HLS link in a PlayerView through a player built for this view rather than
 * taken from the pool. A static track selector, bandwidth meter, load control and data source
 * factory are created on first use and shared by every instance. The parent's onActivate calls the
 * overridden acquirePlayer, which prepares the stream from position 0. The view listens to its own
 * player and ends the current state when playback finishes. onDeactivate stops, detaches and
 * releases the player before the parent's teardown runs.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.pelnoro.media_unit.R;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.SizeEx;

public class PLItemViewMovieHls extends PLItemViewMovieExoPlayer implements Player.EventListener {

    @Override
    public void setContentView(int layoutResId) {
        // The requested id is ignored and this HLS layout is always inflated. That layout must
        // hold vwPlayer, which acquirePlayer looks up.
        super.setContentView(R.layout.itemview_movie_hls);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    static private DefaultTrackSelector trackSelector;
    static private DefaultBandwidthMeter bandwidthMeter;
    static private DefaultLoadControl loadControl;
    static private DataSource.Factory dataSourceFactory;

    PlayerView vwPlayer;

    public PLItemViewMovieHls(Context context) {
        super(context);
    }
    public PLItemViewMovieHls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PLItemViewMovieHls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void acquirePlayer() {
        // Unlike the parent, this does not check isChildParent(), and it builds a new player for
        // each activation.
        if (player == null) {
            Log.d("Hls", "acquirePlayer");

            if (bandwidthMeter == null) {
                bandwidthMeter = new DefaultBandwidthMeter();
            }
            // The display size is read only when the shared selector is first built. Every later
            // player keeps limits of 30 fps, that size, and a bitrate cap of 1018000 bits per
            // second.
            if (trackSelector == null) {
                SizeEx size = DisplayEx.getDefaultDisplaySize();
                trackSelector = new DefaultTrackSelector();

                DefaultTrackSelector.Parameters selectorParams = new DefaultTrackSelector.ParametersBuilder()
                        .setMaxVideoFrameRate(30)
                        .setMaxVideoSize(size.w, size.h)
                        .setMaxVideoBitrate(1018000)
                        .build();

                trackSelector.setParameters(selectorParams);
            }
            if (loadControl == null) {
                loadControl = new DefaultLoadControl();
            }

            player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            vwPlayer = findViewById(R.id.vwPlayer);
            // Controls are hidden, so the view only renders the stream.
            vwPlayer.setUseController(false);

            vwPlayer
                    .setPlayer(player);
            vwPlayer.setVisibility(View.VISIBLE);

            if (dataSourceFactory == null) {
                // The factory uses a user agent built from "Exo2" and reports to the shared
                // bandwidth meter.
                dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "Exo2"), bandwidthMeter);
            }

            Log.d(getClass().getSimpleName(), "Url is " + object.getLink());
            // Chunkless preparation lets the player prepare from the playlist without first
            // loading media segments.
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(Uri.parse(object.getLink()));

            // The parent's onActivate later calls reloadSound, which sets the volume again and
            // also requires the view to be active on top.
            if(!object.sound) player.setVolume(0);
            else player.setVolume(1);


            player.addListener(this);
            // Play-when-ready is held off until the source is prepared and sought to 0, then
            // turned on.
            player.setPlayWhenReady(false);
            player.prepare(mediaSource);
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("Hls", "isLoading = " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("Hls", "State = " + playbackState);
        // The parent is told to end the state only when playback finishes and both a parent view
        // and a state exist.
        if (playbackState == Player.STATE_ENDED && parentView != null && state != null) {
            parentView.endState(state);
        }
    }

    @Override
    public void onDeactivate() {
        Log.d("Hls", "onDeactivate");

        if (player != null) {
            try {
                player.removeListener(this);
            }catch(Exception ex){}
            try {
                // Passing true also resets the player. Each step has its own try so release still
                // runs.
                player.stop(true);
            }catch(Exception ex){}
            try {
                vwPlayer.setPlayer(null);
                vwPlayer.setVisibility(View.GONE);
            }catch(Exception ex){}
            try {
                player.release();
            }catch(Exception ex){}
            player = null;
        }

        // By now player is null, so the parent skips its pool teardown but still increments
        // renderToken.
        super.onDeactivate();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Errors are only logged. Playback is not retried and the state is not ended.
        Log.d(getClass().getSimpleName(), "Exo player error : " + e.getMessage());
    }
}
