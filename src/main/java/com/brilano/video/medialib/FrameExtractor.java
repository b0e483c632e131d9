/*
 * Runs a native frame extraction over one media file and relays its results to a single callback.
 * Native code hands back its extractor handle, then a bitmap followed by timing for each frame,
 * and finally completion or an error. The Java side pairs each timing call with the last bitmap
 * received and numbers frames from zero. A volatile cancel flag, checked under the object lock,
 * suppresses later callbacks and stops the native extractor whether cancel comes before or after
 * the handle arrives.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;

/**
 * @brief This call extract the frame bitmap one by one in video file. You can
 * set the start time and duration to cut a small fragment.
 */

public class FrameExtractor {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    public interface OnFrameExtractingCallback {
        void onFrameExtractingError(Exception exception);
        void onFrameExtractingCompleted();
        void onFrameExtracting(long frameIndex, Bitmap bitmap, long pts, long time, int rotation, long durationMillis);
    }

    String mediaPath;
    OnFrameExtractingCallback callback;
    Bitmap bitmap;
    /**
     * Set by cancel and never cleared here, so once cancelled this instance delivers no further
     * frame, completion or error callbacks.
     */
    private volatile boolean cancelled;
    long nativeExtractor;
    long frameIndex;
    public FrameExtractor(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setCallback(OnFrameExtractingCallback callback) {
        this.callback = callback;
    }

    public void extract() {
        // Each overload resets the frame counter before starting the native extraction.
        frameIndex = 0;
        extract(mediaPath, -1, -1, 0);
    }

    public void extract(int scale) {
        frameIndex = 0;
        extract(mediaPath, -1, -1, scale);
    }

    public void extract(double start, double duration) {
        frameIndex = 0;
        extract(mediaPath, start, duration, 0);
    }

    public void extract(double start, double duration, int scale) {
        frameIndex = 0;
        extract(mediaPath, start, duration, scale);
    }

    public synchronized void cancel() {
        cancelled = true;
        // A zero handle means no extractor has been reported yet or it already finished; in the
        // first case nativeCallbackOnExtractor sees the flag and cancels.
        if (nativeExtractor > 0) {
            cancel(nativeExtractor);
            nativeExtractor = 0;
        }
    }

    private native void extract(String mediaPath, double start, double duration, int scale);
    private native void cancel(long extractor);

    /**
     * called by the c code.
     */
    public synchronized void nativeCallbackOnExtractor(long extractor) {
        nativeExtractor = extractor;
        // Covers a cancel that arrived before the native handle existed.
        if (cancelled) {
            cancel(extractor);
            nativeExtractor = 0;
        }
    }
    public void nativeCallbackOnBitmap(Bitmap bitmap) {
        // Not synchronized; the stored bitmap is the one the next nativeCallbackOnFrame passes to
        // the callback.
        this.bitmap = bitmap;
    }

    public synchronized void nativeCallbackOnCompleted() {
        nativeExtractor = 0;
        if (!cancelled && callback != null) {
            callback.onFrameExtractingCompleted();
        }
        bitmap = null;
    }
    public synchronized void nativeCallbackOnError(int error) {
        nativeExtractor = 0;
        if (!cancelled && callback != null) {
            callback.onFrameExtractingError(new FFMPEGException("FrameExtractor", error));
        }
        bitmap = null;
    }
    public synchronized void nativeCallbackOnFrame(long pts, long duration, int rotation, long videoDuration) {
        if (!cancelled && callback != null) {
            // Post-increment numbers frames 0, 1, 2 in arrival order; the native duration becomes
            // the callback's time argument.
            callback.onFrameExtracting(this.frameIndex++, bitmap, pts, duration, rotation, videoDuration);
        }
    }
}
