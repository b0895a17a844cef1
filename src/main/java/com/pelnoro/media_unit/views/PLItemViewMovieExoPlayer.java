/*
 * Plays a local video file for a media item through a player taken from a shared pool, and keeps
 * poster images over the video while it loads, before it starts and after it ends. onInflate binds
 * the video, poster and subtitle views and calls reloadData, which sizes the views and shows the
 * first poster. onActivate calls acquirePlayer, which wires the video view, captions and video
 * listener, then starts playback at the time elapsed since the item's start. onDeactivate undoes
 * that wiring and returns the player to the pool. If isChildParent() is true, no player is made in
 * this view and the video view is hidden. renderToken ties each delayed poster change to the
 * playback that scheduled it.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.video.VideoListener;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.VideoPosterKindConstants;
import com.pelnoro.media_unit.objects.CssUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.importers.PLImporterVideoCaptions;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.List;
import java.util.Map;

public class PLItemViewMovieExoPlayer extends PLItemViewMovieBase {
    private static final String TAG = PLItemViewMovieExoPlayer.class.getSimpleName();

    protected SimpleExoPlayer player;

    protected View vwVideo;

    protected SurfaceView vwVideoSurface;
    protected TextureView vwVideoTexture;

    protected SubtitleView vwSubtitles;

    // Incremented on each deactivation so delayed poster tasks from an earlier playback are skipped.
    private int renderToken;


    @Override
    protected void onInflate(Context context) {
        // Subclasses override setContentView and ignore this id, so this call is where a
        // subclass's own layout gets inflated.
        setContentView(R.layout.itemview_movie_exoplayer);

        vwSubtitles = findViewById(R.id.vwSubtitles);

        vwVideoTexture = findViewById(R.id.vwVideoTextureView);
        vwVideoSurface = findViewById(R.id.vwVideoSurfaceView);
        // If a layout has both views, the texture view wins here. vwVideo is the view that later
        // gets sized and hidden.
        vwVideo = vwVideoTexture != null ? vwVideoTexture : vwVideoSurface;

        imgPosterAny = findViewById(R.id.imgPosterAny);
        imgPosterFirst = findViewById(R.id.imgPosterFirst);
        imgPosterLast = findViewById(R.id.imgPosterLast);

        if (vwVideoTexture != null) {
            vwVideoTexture.setSurfaceTextureListener(onSurfaceTextureListener);
        }

        if (imgPosterFirst != null) {
            // Only in the child-process case is onRender driven by the first poster's bitmap
            // arriving. In-process playback calls onRender from onRenderedFirstFrame instead.
            imgPosterFirst.OnBitmapChangedListeners.add((ImageView imageView, Bitmap bitmap) -> {
                if(bitmap!=null && isChildParent()){
                    onRender();
                }
            });
        }

        reloadData();
    }


    @Override
    protected void reloadData() {
        // With no item or no video view, nothing is sized or loaded, and the posters keep their
        // inflated layout.
        if (object == null) return;
        if (vwVideo == null) return;

        // The posters get the same layout params as the video, so whichever poster is shown covers
        // the video area exactly.
        imgPosterFirst.setLayoutParams(getVideoLayoutParams());
        imgPosterLast.setLayoutParams(getVideoLayoutParams());
        imgPosterAny.setLayoutParams(getVideoLayoutParams());

        reloadVideoSize();
        reloadCornerRadius();
        reloadVideo();
    }

    protected void reloadVideoSize(){
        vwVideo.setLayoutParams(getVideoLayoutParams());
    }

    /**
     * The result is handed to pool.acquire along with the application context.
     */
    private Class<? extends DefaultRenderersFactory> getRenderersFactoryClass() {
        return DefaultRenderersFactory.class;
    }

    private static boolean isSoundSupported() {
        return true;
    }

    private void reloadSound(boolean activating) {
        if (player != null) {
            // Volume is full only when the item has sound and is active on top. A null item, sound
            // off, or a view not on top gives volume 0. The activating flag does not change the
            // result.
            if (isSoundSupported() && (object != null && (object.sound && isActiveOnTop()))) {
                player.setVolume(1);
            } else {
                player.setVolume(0);
            }
        }
    }

    private void reloadSound() {
        reloadSound(false);
    }

    protected void acquirePlayer() {
        if (!isChildParent()) {
            Log.d(TAG, "onLoad.1");
            // A player that already exists is left alone, so repeated activations do not
            // re-prepare or re-seek.
            if (player == null) {
                Log.d(TAG, "onLoad.2");

                Class<? extends DefaultRenderersFactory> renderersFactoryClass = getRenderersFactoryClass();
                // The pool may return null. In that case the any-kind poster is shown and the
                // video view is hidden (else branch below).
                player = pool.acquire(getContext().getApplicationContext(), renderersFactoryClass);
                if (player != null) {

                    reloadSound();

                    if (vwVideoTexture != null) {
                        player.setVideoTextureView(vwVideoTexture);
                        Log.d(TAG, getFile().getName() + " : " + "Texture view");
                    }
                    if (vwVideoSurface != null) {
                        player.setVideoSurfaceView(vwVideoSurface);
                        Log.d(TAG, getFile().getName() + " : " + "Surface view");
                    }

                    if (vwSubtitles != null) {
                        // The subtitle view is shown only when the imported captions file exists
                        // on disk, and it is raised above the video.
                        vwSubtitles.setVisibility(getCaptionsFile() != null ? View.VISIBLE : View.GONE);
                        vwSubtitles.bringToFront();

                        if(getCaptionsFile()!=null){

                            // These are the defaults when no captionsStyle option is set: white
                            // text on black at size 20 in unit 2. The unit codes follow
                            // android.util.TypedValue, where 1 is dp and 2 is sp.
                            int captionsBackground = Color.BLACK;
                            int captionsForeground = Color.WHITE;
                            int captionsSize = 2;
                            int captionsSizeValue = 20;

                            try {
                                // captionsStyle is a comma-separated list of CSS-like entries, and
                                // unknown property names are skipped. If an entry throws, the rest
                                // are dropped, but values already read are still applied below.
                                if (object.getExperimentalOptions().containsKey("captionsStyle")) {
                                    Iterable<String> config = object.getExperimentalOptions().getStrings("captionsStyle", ",");

                                    // Apply each CSS-like caption style entry
                                    for(String c : config){
                                        Pair<String,String> style = CssUtils.parseConfig(c);
                                        if(style!=null) {
                                            switch (style.first) {
                                                case "font-size":
                                                    Pair<String, String> sizePair = CssUtils.parseSize(style.second);
                                                    if (sizePair != null) {
                                                        // Example: with font-size 24dp, the size pair's
                                                        // first value gives 24 and its second gives unit 1
                                                        // (dp). Both pt and sp map to unit 2, and any other
                                                        // unit falls back to dp.
                                                        captionsSizeValue = IntegerEx.valueOf(sizePair.first);
                                                        switch (sizePair.second) {
                                                            case "dp": captionsSize = 1; break;
                                                            case "sp":
                                                            case "pt": captionsSize = 2; break;
                                                            default:
                                                                captionsSize = 1;
                                                        }
                                                    }
                                                    break;
                                                case "background":
                                                    captionsBackground = CssUtils.parseColor(style.second, Color.BLACK);
                                                    break;
                                                case "color":
                                                    captionsForeground = CssUtils.parseColor(style.second, Color.WHITE);
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }catch (Exception ex){ ex.printStackTrace(); }

                            // Edge type and window colour are fixed, so only text colour,
                            // background colour and size come from captionsStyle.
                            vwSubtitles.setStyle(new CaptionStyleCompat(captionsForeground, captionsBackground, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.TRANSPARENT, Typeface.DEFAULT));
                            vwSubtitles.setFixedTextSize(captionsSize, captionsSizeValue);
                        }
                    }

                    // The text output is added only when a captions file exists. onDeactivate
                    // removes it under the same condition.
                    if (getCaptionsFile() != null) {
                        player.addTextOutput(vwSubtitles);
                    }

                    player.addVideoListener(onVideoListener);

                    // The seek is computed before the media is set. Play-when-ready is set first,
                    // so playback starts as soon as prepare completes.
                    long seek = getSeek();
                    player.setPlayWhenReady(true);
                    player.setMediaItem(getVideoSourceItem());
                    player.prepare();
                    try {
                        // A failed seek is only printed, and playback carries on from the start.
                        player.seekTo(seek);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        Log.d(TAG, "Playing video from " + getFile().getAbsolutePath() + " at seek " + seek + "(exists = " + getFile().exists() + ")");
                    } catch (Exception ex) {
                    }

                } else {
                    showPoster(VideoPosterKindConstants.ANY);
                    vwVideo.setVisibility(View.GONE);
                }
            }
        } else {
            // Playback for this item runs in a child process, so this view keeps only its posters
            // and creates no player.
            vwVideo.setVisibility(View.GONE);
            try {
                Log.d(TAG, "Playing video out-of-process from " + getFile().getAbsolutePath() + " in process " + getChildProcess());
            } catch (Exception ex) {
            }
        }
    }



    /**
     * The same listener instance is added in acquirePlayer and removed in onDeactivate, so it must
     * stay a single shared field.
     */
    VideoListener onVideoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG, getFile().getName() + " : " + "onVideoSizeChanged : " + width + " x " + height);
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.d(TAG, getFile().getName() + " : " + "onRenderedFirstFrame");

            if (!isChildParent()) {
                // The token is captured now. If onDeactivate increments renderToken before a
                // delayed task runs, that task returns without touching the posters.
                final int token = renderToken;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (token != renderToken) return;
                        Log.d(TAG, getFile().getName() + " : " + "onRenderedFirstFrame!");

                        // The poster choice is cleared with null, then the video and subtitles are
                        // raised above the poster images.
                        showPoster(null);
                        vwVideo.bringToFront();
                        if (vwSubtitles != null)
                            vwSubtitles.bringToFront();
                    }
                };

                // With no positive videoLoadTime, the swap runs at once on the listener's thread
                // instead of being posted to the UI thread with a delay.
                if (getVideoLoadTime() > 0) {
                    ThreadEx.runOnUIThread(runnable, getVideoLoadTime());
                } else {
                    runnable.run();
                }

                // The last poster is scheduled relative to the first frame. Example: duration
                // 30000 and videoUnloadTime 2000 give a delay of 28000 in the same units as the
                // duration.
                if (getVideoUnloadTime() > 0) {
                    ThreadEx.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (token != renderToken) return;
                            Log.d(TAG, getFile().getName() + " : " + "onRenderedFirstFrame!");

                            showPoster(VideoPosterKindConstants.LAST);
                        }
                    }, getDuration() - getVideoUnloadTime());
                }
            } else {
                // In the child-process case, an obstructed child process shows the first poster,
                // and otherwise the last one is shown.
                if (getChildProcess() != null && getChildProcess().isObstructed()) {
                    showPoster(VideoPosterKindConstants.FIRST);
                } else {
                    showPoster(VideoPosterKindConstants.LAST);
                }
            }
            // onRender runs in both branches right after scheduling, not after the delayed poster
            // swap.
            onRender();
        }
    };


    @Override
    public void onLoad() {
        super.onLoad();
    }

    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate = " + isActiveOnTop());
        // Only a view that is active on top gets a player. Other activations go straight to the
        // parent.
        if (isActiveOnTop()) {
            Log.d(TAG, "onActivate: acquire player");
            acquirePlayer();

            if (player != null) {
                Log.d(TAG, "onActivate: playing when ready");
                // This also resumes a player that already existed, since acquirePlayer returns
                // early in that case.
                player.setPlayWhenReady(true);
            }

            // Called after acquisition, so volume is set again even when acquirePlayer did
            // nothing.
            reloadSound(true);
        }
        super.onActivate();
    }

    private long getSeek() {
        long seek = 0;
        // The view's own startDate takes precedence over the state's start. If neither is set,
        // playback starts at 0.
        if (startDate != null) {
            seek = NTPDate.now().getElapsedTime() - startDate.getElapsedTime();
        } else {
            if (state != null && state.hasStart()) {
                seek = NTPDate.now().getElapsedTime() - state.startDate.getElapsedTime();
            }
        }
        // Example with duration 30000: started 12500 ago gives a seek of 12500, started 45000 ago
        // gives 0, and started 800 ago also gives 0 because seeks under one second are dropped.
        if (seek < 0 || seek > object.getDuration()) {
            seek = 0;
        }
        if (seek < 1000) {
            seek = 0;
        }
        Log.d(TAG, "Found video seek " + seek + " of " + object.getDuration());
        return seek;
    }

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate, player=" + (player != null) + ", splash=" + isSplashView());
        // This invalidates any first-frame poster tasks still pending from this playback.
        renderToken++;
        if (player != null) {
            // The last poster is raised before the player is detached, so the area does not go
            // blank when the video surface is cleared.
            showPoster(VideoPosterKindConstants.LAST);
            imgPosterLast.bringToFront();

            // Each teardown step has its own try, so a failure in one step does not skip
            // pool.release or clearing the field.
            try {
                player.removeVideoListener(onVideoListener);
            } catch (Exception ex) {
            }

            try {
                if (vwVideoSurface != null) {
                    player.setVideoSurfaceView(null);
                }
            } catch (Exception ex) {
            }

            try {
                if (vwVideoTexture != null) {
                    player.setVideoTextureView(null);
                }
            } catch (Exception ex) {
            }


            try {
                if (getCaptionsFile() != null) {
                    player.removeTextOutput(vwSubtitles);
                }
            } catch (Exception ex) {
            }

            try {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception ex) {
            }

            try {
                pool.release(player);
            } catch (Exception ex) {
            }

            // Clearing the field lets the next activation's acquirePlayer take a fresh player from
            // the pool.
            player = null;
        }

        super.onDeactivate();
    }




    protected void reloadVideo() {
        // All three poster kinds are loaded, then the first-frame poster is shown until the video
        // renders.
        reloadPoster(VideoPosterKindConstants.ANY);
        reloadPoster(VideoPosterKindConstants.LAST);
        reloadPoster(VideoPosterKindConstants.FIRST);

        showPoster(VideoPosterKindConstants.FIRST);
    }


    // Returns the imported captions file, or null when it does not exist
    private File getCaptionsFile(){
        // The target path is derived from the item by the captions importer, so the file exists
        // only after an import.
        File file = PLImporterVideoCaptions.getTarget(object).getFile();
        if(FileEx.exists(file)){
            return file;
        }
        return null;
    }

    private static Map<String,MediaItem> videos = null;

    private static MediaItem getVideoSourceItem(File file, File captions, String lang) {
        MediaItem result = null;
        // When there are no captions, the key is just the video path. With captions, the key also
        // includes the captions path and the language.
        String key = file.getAbsolutePath() + (captions!=null ? "_" + StringEx.trimToString(captions.getAbsolutePath(),"none") + "_" + StringEx.trimToString(lang,"none") : "");
        if(videos!=null) result = videos.get(key);

        Log.d(TAG, "video key is " +key);
        if(result==null) {
            if (captions != null) {
                // Captions are added as one WebVTT track, selected by default, with the configured
                // language and the label "en".
                List<MediaItem.Subtitle> subtitles = ListsEx.of(new MediaItem.Subtitle(Uri.fromFile(captions), "text/vtt", lang, C.SELECTION_FLAG_DEFAULT, C.ROLE_FLAG_SUBTITLE, "en"));
                result = new MediaItem.Builder().setUri(Uri.fromFile(file)).setSubtitles(subtitles).build();
            } else
                result = MediaItem.fromUri(Uri.fromFile(file));

            if(videos!=null) videos.put(key,result);
        }
        return result;
    }

    private MediaItem getVideoSourceItem() {
        File file = getFile();
        // Captions are attached to the media only when the captions option is set and the file
        // exists. The option's value is used as the track language.
        if (object.getExperimentalOptions().containsKey("captions") && FileEx.exists(getCaptionsFile())){
            String lang = object.getExperimentalOptions().get("captions");
            return getVideoSourceItem(file, getCaptionsFile(), lang);
        }else{
            return getVideoSourceItem(file,null, null);
        }
    }

    @Override
    public void reload() {
        Log.d(TAG, "Reload video player");

        // Posters are reloaded only while no player is active, so a running playback is not
        // covered or disturbed.
        if (player == null) {
            reloadVideo();
        }
    }

    private int getVideoLoadTime() {
        return object.getExperimentalOptions().getInt("videoLoadTime");
    }

    private int getVideoUnloadTime() {
        return object.getExperimentalOptions().getInt("videoUnloadTime");
    }

    private long getDuration() {
        return object.getDuration();
    }

    /**
     * Static, so every instance of this view and its subclasses share one pool of players.
     */
    private static final ExoPlayerPool pool = new ExoPlayerPool();

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }


    public PLItemViewMovieExoPlayer(Context context) {
        super(context);
    }

    public PLItemViewMovieExoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLItemViewMovieExoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
