package com.brilano.video.medialib;

/**
 * @brief This class speed up the video which will help the fast forward.
 */
public class MediaAccelerator {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * Speed up the video.
     * @param source video file
     * @param target fast forward file
     * @param speedUpRate speed up rate
     */
    public int accelerate(String source, String target, int speedUpRate, boolean ignoreAudio) {
        // The native flag is inverted: ignoreAudio true sends 0 and false sends 1. The native
        // result is returned unchanged.
        return accelerate(source, target, speedUpRate, ignoreAudio ? 0 : 1);
    }

    private native int accelerate(String source, String target, int speedUpRate, int audio);
}
