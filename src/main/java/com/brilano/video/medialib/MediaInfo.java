package com.brilano.video.medialib;

/**
 * What the engine reads from a media file. MediaApi guesses the format from the name; the native
 * getMediaInfo and getAudioInfo fill the rest.
 */
public class MediaInfo {

    public enum VideoFormat {
        MP4, AVI, MKV, FLV, THREEGP, NONE
    }

    VideoFormat videoFormat = VideoFormat.NONE;
    int width;
    int height;
    /**
     * Clockwise degrees, as the picture must be turned to stand upright.
     */
    int rotate;
    int fps;
    boolean hasAudio;

    public void setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotate() {
        return rotate;
    }

    public int getFps() {
        return fps;
    }
}
