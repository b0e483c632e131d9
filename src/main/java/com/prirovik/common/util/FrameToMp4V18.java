package com.prirovik.common.util;

import android.graphics.Canvas;
import android.view.Surface;

import com.prirovik.canvasencoder.VideoEncoderCore2;

import java.io.File;
import java.io.IOException;

/**
 * The MediaCodec (API 18) twin of FrameToMp4Ex: each frame is drawn on the encoder's surface and
 * lasts the duration handed to writeFrame, in microseconds; a duration of -1 ends the stream.
 */
public class FrameToMp4V18 {
    private VideoEncoderCore2 core;
    private Surface surface;
    private long ptsUs = 0;

    public FrameToMp4V18(File output, int width, int height, int bitRate, int frameRate) throws IOException {
        core = new VideoEncoderCore2(width, height, bitRate, output, frameRate);
        surface = core.getInputSurface();
    }

    public Canvas lockCanvas() {
        return surface.lockCanvas(null);
    }

    public void unlockCanvas(Canvas canvas) {
        surface.unlockCanvasAndPost(canvas);
    }

    public void writeFrame(int durationUs) {
        if (durationUs == -1) {
            core.drainEncoder(true);
            return;
        }
        core.writeFrame(ptsUs);
        ptsUs += durationUs;
    }

    public void release() {
        core.release();
    }
}
