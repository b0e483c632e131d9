// Stand-in for the device's video encoder under Robolectric: a MediaCodec that takes its frames
// from an input Surface (ShadowEncoderSurface) and hands each one on, as its raw pixels, in an
// output buffer; ShadowMp4Muxer encodes them into the file. Only the encoder-with-input-surface
// use is covered: the only one in the app.
package com.prirovik.host;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(MediaCodec.class)
public class ShadowEncoderCodec {
    static final Map<Surface, ShadowEncoderCodec> inputSurfaces = new ConcurrentHashMap<>();
    private static final ByteBuffer END_OF_STREAM = ByteBuffer.allocate(0);

    private MediaFormat format;
    private Surface inputSurface;
    private boolean formatSent;
    private final LinkedBlockingQueue<ByteBuffer> output = new LinkedBlockingQueue<>();
    private final ByteBuffer[] outputBuffers = new ByteBuffer[1];

    /**
     * Both constructors do nothing here, so no codec is opened and the name is ignored; a real
     * MediaCodec creates the named codec.
     */
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
    }

    /**
     * Only the format is kept; the surface, crypto and flags are ignored.
     */
    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new Surface();
        inputSurfaces.put(inputSurface, this);
        return inputSurface;
    }

    int width() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    int height() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    /**
     * A frame drawn on the input surface: its size, then its ARGB pixels.
     */
    void post(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        ByteBuffer buffer = ByteBuffer.allocate(8 + pixels.length * 4);
        buffer.putInt(frame.getWidth()).putInt(frame.getHeight());
        buffer.asIntBuffer().put(pixels);
        buffer.rewind();
        output.add(buffer);
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected void release() {
        if (inputSurface != null) {
            inputSurfaces.remove(inputSurface);
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        output.add(END_OF_STREAM);
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return outputBuffers;
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatSent) {
            formatSent = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        // timeoutUs is ignored: an empty queue answers INFO_TRY_AGAIN_LATER at once instead of
        // waiting.
        ByteBuffer buffer = output.poll();
        if (buffer == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        outputBuffers[0] = buffer;
        // Each buffer holds raw pixels, not encoded data, is always flagged a key frame, and is
        // stamped with the clock at the moment it is dequeued.
        info.set(0, buffer.remaining(), System.nanoTime() / 1000, buffer == END_OF_STREAM
                ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : MediaCodec.BUFFER_FLAG_KEY_FRAME);
        return 0;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        outputBuffers[index] = null;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return format;
    }
}
