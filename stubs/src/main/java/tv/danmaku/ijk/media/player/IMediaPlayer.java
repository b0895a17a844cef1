// Stand-in for ijkplayer (not served by any registry): the player interface whose listeners the RTSP view sets.
package tv.danmaku.ijk.media.player;

/** A media player that reports when it is prepared and when the video size changes. */
public interface IMediaPlayer {

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
