// Stand-in for com.yuneec.videostreaming (not served by any registry): the checked exception of the RTSP player.
package com.yuneec.videostreaming;

/** Failure of a video player operation. */
public class VideoPlayerException extends Exception {

    public VideoPlayerException(String message) {
        super(message);
    }
}
