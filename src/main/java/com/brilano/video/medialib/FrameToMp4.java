/*
 * Encodes a sequence of bitmaps into an mp4 through a native encoder handle. The first writeFrame
 * lazily prepares the encoder from that bitmap's width and height and from quality bounds derived
 * from the bitrate, later frames reuse the handle, and release finishes the file and clears the
 * handle so a second release does nothing.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;

/**
 * @brief This call can convert image frames to mp4 video codec.
 */
public class FrameToMp4 {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * Frame durations are in microseconds, so one second is this many units.
     */
    public static final int TIME_BASE = 1000000;
    private int frameRate;
    private int bitrate;
    private long ptr;
    private String output;

    public FrameToMp4(String output) {
        this.output = output;
        frameRate = 0;
        bitrate = 0;
    }

    public FrameToMp4(String output, int frameRate) {
        this.output = output;
        this.frameRate = frameRate;
        bitrate = 0;
    }

    public FrameToMp4(String output, int frameRate, int bitrate) {
        this.output = output;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public void writeFrame(Bitmap bitmap, int timeDurationInMicroSeconds) {
        if (ptr == 0) {
            prepare(bitmap);
        }
        writeFrame(ptr, bitmap, timeDurationInMicroSeconds, TIME_BASE);
    }

    public void writeFrame(Bitmap bitmap) {
        if (ptr == 0) {
            prepare(bitmap);
        }
        // The frame lasts one frame period, e.g. 30 fps gives 1000000 / 30 = 33333 microseconds.
        writeFrame(ptr, bitmap, TIME_BASE / frameRate, TIME_BASE);
    }

    public void release() {
        if (ptr != 0) {
            long temp = ptr;
            // Clearing the field before complete means a write after release prepares a new
            // encoder rather than reusing the finished handle.
            ptr = 0;
            complete(temp);
        }
    }

    private void prepare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (bitrate == 0) {
            // bitrate not set, use qmax and qmin instead
            ptr = prepare(output, width, height, 10, 26);
        } else {
            // calculate qmax and qmin, qmin = qmax - 1
            int qmax = (int) (51f / Math.pow((float) bitrate / (width * height), 0.3f));
            int qmin = qmax - 1;
            ptr = prepare(output, width, height, qmin, qmax);
        }
    }

    public void exception(int error) {
        throw new RuntimeException("frame to mp4 error " + error);
    }

    private native void writeFrame(long ptr, Bitmap bitmap, int duration, int timeBase);
    private native void complete(long ptr);
    private native long prepare(String output, int width, int height, int qmin, int qmax);
}
