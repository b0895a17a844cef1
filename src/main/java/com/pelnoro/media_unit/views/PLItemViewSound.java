/*
 * Plays an audio item through an Android MediaPlayer; the layout is its only visual. reloadData
 * builds a new player through reloadSound, which prepares it asynchronously. Two flags handle
 * timing: playing records that the view was activated, and prepared records that the player is
 * ready. Whichever comes last, the prepared callback or onActivate, starts playback. onDeactivate
 * stops, releases and drops the player, so reloadData must run again before sound can play.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.objects.PLItemSound;
import com.pelnoro.media_unit.utils.importers.PLImporterSound;
import com.pelnoro.media_unit.utils.importers.TargetFile;

import java.io.File;
import java.io.IOException;

public class PLItemViewSound extends PLItemViewBase<PLItemSound>
{
    ///////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////

    private static final String TAG = "PLItemViewSound";
    /**
     * Current player; null before reloadSound and after onDeactivate.
     */
    private MediaPlayer player;
    /**
     * Set on activation when a player exists and cleared on deactivation; the prepared callback
     * checks it.
     */
    private boolean playing;
    /**
     * True only once the current player has finished preparing; reset for each new player.
     */
    private boolean prepared;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public PLItemViewSound(Context context) {
        super(context);
    }

    public PLItemViewSound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewSound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////

    @Override
    protected void onInflate(Context context) {
        setContentView(R.layout.itemview_music);
    }

    ///////////////////////////////////////////////
    // Events
    ///////////////////////////////////////////////

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Cleared first so a late prepared callback cannot start playback.
        this.playing = false;
        if (this.player != null) {
            Log.d(TAG, "Stopping playback");
            try {
                this.player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release runs even if stop throws, such as when the player was never prepared;
                // the field is then nulled so a released player is never reused.
                this.player.release();
            }
            this.player = null;
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();

        // With no player nothing starts and playing is left unchanged.
        if (this.player != null) {
            this.playing = true;
            if (this.prepared) {
                Log.d(TAG, "Starting playback due to show event");
                this.player.start();
            }
        }
    }

    ///////////////////////////////////////////////
    // ReloadData
    ///////////////////////////////////////////////

    @Override
    protected void reloadData() {
        Log.d(TAG, "reloadData");
        if (this.object == null) return;
        // vwContents supplies the Context for setDataSource, so loading waits until it exists.
        if (this.vwContents == null) return;
        this.reloadSound();
        this.onRender();
    }

    ///////////////////////////////////////////////
    // File
    ///////////////////////////////////////////////

    protected File getFile() {
        Log.d(TAG, "getFile");
        // Uses the importer's target when the importer supports the item and returns one;
        // otherwise the base file.
        if (PLImporterSound.isItemSupported(this.object)) {
            Log.d(TAG, "getFile.2");
            TargetFile target = PLImporterSound.getTarget(this.object);
            if (target != null) {
                Log.d(TAG, "getFile.3");
                return (target.getFile());
            }
        }
        Log.d(TAG, "getFile.4");
        return (this.object.getBaseFile());
    }

    ///////////////////////////////////////////////
    // Uri
    ///////////////////////////////////////////////

    protected Uri getUri() {
        return (Uri.parse(this.getFile().getAbsolutePath()));
    }

    ///////////////////////////////////////////////
    // Sound
    ///////////////////////////////////////////////
    protected void reloadSound() {
        Log.d(TAG, "reloadSound");
        if (this.player != null) {
            // The old player is released before it is replaced, so at most one player this view
            // created is still unreleased.
            this.player.release();
        }
        this.prepared = false;
        this.player = new MediaPlayer();
        // Returning true marks each error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        this.player.setOnErrorListener((mp, what, extra) -> true);
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener((mp) -> {
            if (this.object == null) return;

            // With sound off, the player still prepares but is muted at 0 on both channels.
            if (this.object.sound) {
                Log.d(TAG, "Setting volume level = " + this.object.volumeLevel);
                mp.setVolume(this.object.volumeLevel, this.object.volumeLevel);
            } else {
                Log.d(TAG, "Setting volume level = 0");
                mp.setVolume(0, 0);
            }

            this.prepared = true;

            // Starts only if activation already happened; otherwise onActivate starts it later.
            if (this.playing) {
                Log.d(TAG, "Starting playback in prepared callback");
                mp.start();
            }
        });
        try {
            // An IOException here skips prepareAsync, so prepared stays false and nothing plays.
            this.player.setDataSource(this.vwContents.getContext(), this.getUri());
            this.player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////
    // View Events
    ///////////////////////////////////////////////

    @Override
    public void reload() {
    }
}
