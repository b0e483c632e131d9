// Stand-in for the device's MediaMuxer under Robolectric: the samples that ShadowEncoderCodec
// hands out (raw frames) are encoded as H.264 into a real MP4 file through FFmpeg, each at its
// presentation time.
package com.prirovik.host;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private Ffmpeg.FrameWriter writer;

    @Implementation
    protected void __constructor__(String path, int format) {
        writer = new Ffmpeg.FrameWriter(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // Track formats are ignored and every track gets index 0.
        return 0;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // The sample must be the codec stub's raw size-then-pixels buffer, not encoded data as a
        // real muxer takes.
        ByteBuffer sample = byteBuf.duplicate();
        int width = sample.getInt();
        int height = sample.getInt();
        int[] pixels = new int[width * height];
        sample.asIntBuffer().get(pixels);
        try {
            writer.write(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                    bufferInfo.presentationTimeUs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        try {
            writer.finish(-1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
