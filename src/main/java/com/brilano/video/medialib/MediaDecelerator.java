package com.brilano.video.medialib;

/**
 * @brief This class slows down the video.
 */
public class MediaDecelerator {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * Slow down the video.
     * @param source video file
     * @param target slow motion file
     */
    public int decelerate(String source, String target, int addTime, boolean ignoreAudio) {
        // ignoreAudio true sends audio 0 and false sends 1. The native result is returned as is.
        return decelerate(source, target, addTime, ignoreAudio ? 0 : 1);
    }

    private native int decelerate(String source, String target, int addTime, int audio);
}
