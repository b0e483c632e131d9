package com.prirovik.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test media made at test time, and ways to read them back.
 */
public final class Clips {
    public static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    private Clips() {
    }

    /**
     * A clip whose frames are solid red, green then blue (a third of the clip each), with a tone
     * when sound is set. rotation is the clockwise turn a player must give it.
     */
    public static File make(File file, int width, int height, double seconds, int fps, boolean sound, int rotation)
            throws Exception {
        file.getParentFile().mkdirs();
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, sound ? 1 : 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(fps);
            recorder.setVideoBitrate(800000);
            recorder.setDisplayRotation(-rotation);
            if (sound) {
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setSampleRate(44100);
            }
            recorder.start();
            int frames = (int) Math.round(seconds * fps);
            for (int i = 0; i < frames; i++) {
                int color = COLORS[i * COLORS.length / frames];
                Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
                ByteBuffer buffer = (ByteBuffer) frame.image[0];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int at = y * frame.imageStride + x * 3;
                        buffer.put(at, (byte) color).put(at + 1, (byte) (color >> 8)).put(at + 2, (byte) (color >> 16));
                    }
                }
                recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
            }
            if (sound) {
                short[] tone = new short[(int) (seconds * 44100)];
                for (int i = 0; i < tone.length; i++) {
                    tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
                }
                recorder.recordSamples(44100, 1, ShortBuffer.wrap(tone));
            }
            recorder.stop();
        }
        return file;
    }

    /**
     * What FFmpeg reads from a file.
     */
    public static final class Info {
        public int width;
        public int height;
        public double seconds;
        public double soundSeconds;
        public String videoCodec;
        /** Each frame's picture as BGR24 bytes, with its time in seconds. */
        public final List<byte[]> pictures = new ArrayList<>();
        public final List<Double> times = new ArrayList<>();
        int stride;

        /**
         * The first frame at or after the time.
         */
        public int frameAt(double seconds) {
            int i = 0;
            while (times.get(i) < seconds) {
                i++;
            }
            return i;
        }

        /**
         * The colour at x, y of frame i, as 0xRRGGBB.
         */
        public int rgb(int i, int x, int y) {
            byte[] p = pictures.get(i);
            int at = y * stride + x * 3;
            return (p[at + 2] & 0xff) << 16 | (p[at + 1] & 0xff) << 8 | (p[at] & 0xff);
        }
    }

    public static Info read(File file) throws Exception {
        Info info = new Info();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            grabber.start();
            info.width = grabber.getImageWidth();
            info.height = grabber.getImageHeight();
            info.seconds = grabber.getLengthInTime() / 1e6;
            info.videoCodec = grabber.hasVideo() ? grabber.getVideoCodecName() : null;
            long samples = 0;
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                if (frame.image != null) {
                    ByteBuffer buffer = ((ByteBuffer) frame.image[0]).duplicate();
                    buffer.clear();
                    byte[] picture = new byte[buffer.remaining()];
                    buffer.get(picture);
                    info.stride = frame.imageStride;
                    info.pictures.add(picture);
                    info.times.add(frame.timestamp / 1e6);
                } else if (frame.samples != null) {
                    samples += frame.samples[0].limit() / Math.max(1, frame.audioChannels);
                }
            }
            if (grabber.hasAudio()) {
                info.soundSeconds = (double) samples / grabber.getSampleRate();
            }
        }
        return info;
    }

    /**
     * Each of red, green and blue within 70 of the expected 0xRRGGBB.
     */
    public static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 70);
        }
    }

    /**
     * Lets ms of the main looper's time pass, frames and timers included.
     */
    public static void idle(long ms) {
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most a minute.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
