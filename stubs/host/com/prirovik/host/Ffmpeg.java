// Stand-in for the maker's native media engine (libzenffmpeg, libmediaapi) and the device's
// codecs under Robolectric: the FFmpeg work (through JavaCV) that the shadows in stubs/ share.
// Decoding, H.264/AAC encoding into MP4, sound as 16-bit samples, and one re-encoding job that
// cuts, speeds, scales, watermarks and merges.
package com.prirovik.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.function.DoubleConsumer;
import java.util.function.BooleanSupplier;

public final class Ffmpeg {
    private Ffmpeg() {
    }

    /**
     * Opens a file for decoding: pictures as BGRA, sound as interleaved 16-bit samples.
     */
    public static FFmpegFrameGrabber open(String path) throws FrameGrabber.Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGRA);
        grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
        grabber.start();
        return grabber;
    }

    /**
     * Clockwise degrees that the picture must be turned to stand upright; FFmpeg counts the other
     * way.
     */
    public static int rotation(FFmpegFrameGrabber grabber) {
        return (int) ((360 - Math.round(grabber.getDisplayRotation()) % 360) % 360);
    }

    public static double frameRate(FFmpegFrameGrabber grabber) {
        double fps = grabber.getFrameRate();
        return fps > 0 && fps < 1000 ? fps : 30;
    }

    /**
     * A decoded picture as an ARGB bitmap. Pixels go through int[], since the bitmap memory of
     * Robolectric's native graphics is in the other colour order.
     */
    public static Bitmap bitmap(Frame frame) {
        int w = frame.imageWidth;
        int h = frame.imageHeight;
        ByteBuffer buffer = ((ByteBuffer) frame.image[0]).duplicate();
        buffer.clear();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = buffer.getInt(y * frame.imageStride + x * 4);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A bitmap as a BGRA picture to encode.
     */
    public static Frame frame(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Frame frame = new Frame(w, h, Frame.DEPTH_UBYTE, 4);
        ByteBuffer buffer = ((ByteBuffer) frame.image[0]).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                buffer.putInt(y * frame.imageStride + x * 4, pixels[y * w + x]);
            }
        }
        return frame;
    }

    /**
     * An MP4 recorder: H.264 when width and height are given, AAC when there is sound.
     */
    public static FFmpegFrameRecorder recorder(String path, int width, int height, double fps, Pcm sound)
            throws FFmpegFrameRecorder.Exception {
        return recorder(path, width, height, fps, sound, 0);
    }

    /**
     * The same, its picture to be shown turned by displayRotation (FFmpeg's counter-clockwise
     * degrees).
     */
    public static FFmpegFrameRecorder recorder(String path, int width, int height, double fps, Pcm sound,
                                               double displayRotation) throws FFmpegFrameRecorder.Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, width, height, sound == null ? 0 : sound.channels);
        recorder.setFormat("mp4");
        recorder.setDisplayRotation(displayRotation);
        if (width > 0) {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(fps);
            recorder.setVideoBitrate(Math.max(400000, width * height * 4));
        }
        if (sound != null) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(sound.sampleRate);
            recorder.setAudioBitrate(128000);
        }
        recorder.start();
        return recorder;
    }

    /**
     * Sound as interleaved 16-bit samples.
     */
    public static final class Pcm {
        public final short[] samples;
        public final int channels;
        public final int sampleRate;

        public Pcm(short[] samples, int channels, int sampleRate) {
            this.samples = samples;
            this.channels = channels;
            this.sampleRate = sampleRate;
        }

        /**
         * The part from start to end seconds (end < 0: to the end), played speed times as fast.
         */
        public Pcm part(double start, double end, double speed) {
            int from = Math.min(frames(), (int) Math.round(start * sampleRate));
            int to = end < 0 ? frames() : Math.max(from, Math.min(frames(), (int) Math.round(end * sampleRate)));
            int count = (int) ((to - from) / speed);
            short[] out = new short[count * channels];
            for (int i = 0; i < count; i++) {
                System.arraycopy(samples, (from + (int) (i * speed)) * channels, out, i * channels, channels);
            }
            return new Pcm(out, channels, sampleRate);
        }

        /**
         * Exactly seconds long: repeated when loop, else cut (and left shorter when it is).
         */
        public Pcm fit(double seconds, boolean loop) {
            int count = (int) Math.round(seconds * sampleRate);
            if (!loop || frames() == 0) {
                count = Math.min(count, frames());
            }
            short[] out = new short[count * channels];
            for (int i = 0; i < count; i++) {
                System.arraycopy(samples, (i % frames()) * channels, out, i * channels, channels);
            }
            return new Pcm(out, channels, sampleRate);
        }

        /**
         * The same sound at another rate and channel count.
         */
        public Pcm as(int rate, int channelCount) {
            int count = (int) ((long) frames() * rate / sampleRate);
            short[] out = new short[count * channelCount];
            for (int i = 0; i < count; i++) {
                int source = (int) ((long) i * sampleRate / rate) * channels;
                for (int c = 0; c < channelCount; c++) {
                    out[i * channelCount + c] = samples[source + Math.min(c, channels - 1)];
                }
            }
            return new Pcm(out, channelCount, rate);
        }

        public int frames() {
            return samples.length / channels;
        }

        public void record(FFmpegFrameRecorder recorder) throws FFmpegFrameRecorder.Exception {
            int chunk = 1024 * channels;
            for (int i = 0; i < samples.length; i += chunk) {
                recorder.recordSamples(sampleRate, channels,
                        ShortBuffer.wrap(samples, i, Math.min(chunk, samples.length - i)).slice());
            }
        }
    }

    /**
     * All the sound of a file, or null when it has none.
     */
    public static Pcm readSound(String path) throws FrameGrabber.Exception {
        try (FFmpegFrameGrabber grabber = open(path)) {
            if (!grabber.hasAudio()) {
                return null;
            }
            ShortBuffer all = ShortBuffer.allocate(1 << 16);
            Frame frame;
            while ((frame = grabber.grabSamples()) != null) {
                ShortBuffer samples = ((ShortBuffer) frame.samples[0]).duplicate();
                samples.rewind();
                if (all.remaining() < samples.remaining()) {
                    ShortBuffer bigger = ShortBuffer.allocate((all.capacity() + samples.remaining()) * 2);
                    all.flip();
                    bigger.put(all);
                    all = bigger;
                }
                all.put(samples);
            }
            short[] samples = new short[all.position()];
            all.flip();
            all.get(samples);
            return new Pcm(samples, grabber.getAudioChannels(), grabber.getSampleRate());
        }
    }

    /**
     * Writes bitmaps as an H.264 MP4, each from its presentation time until the next one's. The
     * frame rate is that of the first two frames, but at least 30; frames are repeated or dropped
     * to keep it.
     */
    public static final class FrameWriter {
        private final String path;
        private FFmpegFrameRecorder recorder;
        private Frame last;
        private long firstPtsUs;
        private int recorded;

        public FrameWriter(String path) {
            this.path = path;
        }

        public void write(Bitmap bitmap, long ptsUs) throws FFmpegFrameRecorder.Exception {
            Frame frame = frame(bitmap);
            if (last == null) {
                last = frame;
                firstPtsUs = ptsUs;
                return;
            }
            if (recorder == null) {
                long interval = ptsUs - firstPtsUs;
                start(interval > 0 ? Math.max(30, Math.min(120, 1e6 / interval)) : 30);
            }
            fillUntil(ptsUs);
            if (recorded == index(ptsUs)) {
                recorder.record(frame, avutil.AV_PIX_FMT_BGRA);
                recorded++;
            }
            last = frame;
        }

        private void start(double fps) throws FFmpegFrameRecorder.Exception {
            recorder = recorder(path, last.imageWidth, last.imageHeight, fps, null);
            recorder.record(last, avutil.AV_PIX_FMT_BGRA);
            recorded = 1;
        }

        private long index(long ptsUs) {
            return Math.round((ptsUs - firstPtsUs) * recorder.getFrameRate() / 1e6);
        }

        /**
         * Repeats the last frame up to the time.
         */
        private void fillUntil(long ptsUs) throws FFmpegFrameRecorder.Exception {
            while (recorded < index(ptsUs)) {
                recorder.record(last, avutil.AV_PIX_FMT_BGRA);
                recorded++;
            }
        }

        /**
         * Ends the file; the last frame lasts until endPtsUs when that is given (not negative).
         */
        public void finish(long endPtsUs) throws FFmpegFrameRecorder.Exception {
            if (last == null) {
                return;
            }
            if (recorder == null) {
                start(30);
            }
            if (endPtsUs >= 0) {
                fillUntil(endPtsUs);
            }
            recorder.stop();
            recorder.release();
        }
    }

    /**
     * One re-encoding of a file: the part from start to end seconds, played speed times as fast,
     * the picture scaled and watermarked, the sound its own or another file's.
     */
    public static final class Job {
        public String source;
        public String dest;
        public double start = 0;
        public double end = -1;
        public double speed = 1;
        public boolean video = true;
        public boolean audio = true;
        /** Sound from this file instead, from audioStart on, cut (or repeated when loopAudio) to the picture's length. */
        public String audioSource;
        public double audioStart = 0;
        public boolean loopAudio;
        /** The picture scaled by this factor when positive. */
        public double scale = -1;
        public Bitmap watermark;
        /** Told the share of the picture done, from 0 to 1. */
        public DoubleConsumer progress;
        public BooleanSupplier cancelled = () -> false;

        /**
         * 0 on success, negative when a file can't be read or written or the job was cancelled.
         */
        public int run() {
            try (FFmpegFrameGrabber grabber = open(source)) {
                double length = grabber.getLengthInTime() / 1e6;
                double to = end < 0 ? length : Math.min(end, length);
                Pcm sound = null;
                if (audio) {
                    Pcm all = readSound(audioSource != null ? audioSource : source);
                    if (all != null) {
                        sound = audioSource != null ? all.part(audioStart, -1, 1)
                                : all.part(start, to, speed);
                    }
                }
                if (!video) {
                    if (sound == null) {
                        return -1;
                    }
                    try (FFmpegFrameRecorder recorder = recorder(dest, 0, 0, 0, sound)) {
                        sound.record(recorder);
                        recorder.stop();
                    }
                    return 0;
                }
                if (!grabber.hasVideo()) {
                    return -1;
                }
                double fps = frameRate(grabber);
                if (start > 0) {
                    grabber.setVideoTimestamp((long) (start * 1e6));
                }
                FFmpegFrameRecorder recorder = null;
                int recorded = 0;
                Frame frame;
                while ((frame = grabber.grabImage()) != null) {
                    if (cancelled.getAsBoolean()) {
                        if (recorder != null) {
                            recorder.release();
                        }
                        return -1;
                    }
                    double t = frame.timestamp / 1e6;
                    if (t < start) {
                        continue;
                    }
                    if (t > to) {
                        break;
                    }
                    Bitmap picture = picture(bitmap(frame));
                    if (recorder == null) {
                        recorder = recorder(dest, picture.getWidth(), picture.getHeight(), fps, sound,
                                grabber.getDisplayRotation());
                    }
                    long index = Math.round((t - start) / speed * fps);
                    Frame out = frame(picture);
                    while (recorded <= index) {
                        recorder.record(out, avutil.AV_PIX_FMT_BGRA);
                        recorded++;
                    }
                    if (progress != null && to > start) {
                        progress.accept((t - start) / (to - start));
                    }
                }
                if (recorder == null) {
                    return -1;
                }
                if (sound != null) {
                    // Cut to the picture's length, or repeated to fill it when loopAudio.
                    sound.fit(recorded / fps, loopAudio).record(recorder);
                }
                recorder.stop();
                recorder.release();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        private Bitmap picture(Bitmap bitmap) {
            if (scale > 0 && scale != 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, even(bitmap.getWidth() * scale),
                        even(bitmap.getHeight() * scale), true);
            }
            if (watermark != null) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(bitmap).drawBitmap(watermark, new Matrix(), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            return bitmap;
        }

        private static int even(double size) {
            return Math.max(2, ((int) size) & ~1);
        }
    }
}
