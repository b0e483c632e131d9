// Stand-in for the maker's native media engine under Robolectric: FrameExtractor's natives, done
// with FFmpeg through JavaCV. Every frame from start to start + duration seconds (duration -1:
// to the end) goes to the Java callbacks on the caller's thread, with times in microseconds from
// the first frame handed over. scale (EditorActivity passes ceil(fps / 20) for fast videos)
// reduces each picture to 1 / scale of its width and height when above 1.
package com.brilano.video.medialib;

import android.graphics.Bitmap;

import com.prirovik.host.Ffmpeg;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(FrameExtractor.class)
public class ShadowFrameExtractor {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();
    static final int ERROR_OPEN = -2;

    @RealObject
    private FrameExtractor realExtractor;

    @Implementation
    protected void extract(String mediaPath, double start, double duration, int scale) {
        long handle = handles.incrementAndGet();
        cancelled.put(handle, false);
        realExtractor.nativeCallbackOnExtractor(handle);
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(mediaPath)) {
            if (!grabber.hasVideo()) {
                realExtractor.nativeCallbackOnError(ERROR_OPEN);
                return;
            }
            long startUs = (long) (Math.max(0, start) * 1e6);
            long lengthUs = grabber.getLengthInTime() - startUs;
            if (duration >= 0) {
                lengthUs = Math.min(lengthUs, (long) (duration * 1e6));
            }
            long frameUs = Math.round(1e6 / Ffmpeg.frameRate(grabber));
            int rotation = Ffmpeg.rotation(grabber);
            if (startUs > 0) {
                grabber.setVideoTimestamp(startUs);
            }
            long firstUs = -1;
            Frame frame;
            while (!cancelled.get(handle) && (frame = grabber.grabImage()) != null) {
                if (frame.timestamp < startUs) {
                    continue;
                }
                if (frame.timestamp > startUs + lengthUs) {
                    break;
                }
                if (firstUs < 0) {
                    firstUs = frame.timestamp;
                }
                Bitmap bitmap = Ffmpeg.bitmap(frame);
                if (scale > 1) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / scale),
                            Math.max(1, bitmap.getHeight() / scale), true);
                }
                realExtractor.nativeCallbackOnBitmap(bitmap);
                realExtractor.nativeCallbackOnFrame(frame.timestamp - firstUs, frameUs, rotation, lengthUs);
            }
            realExtractor.nativeCallbackOnCompleted();
        } catch (Exception e) {
            realExtractor.nativeCallbackOnError(ERROR_OPEN);
        } finally {
            cancelled.remove(handle);
        }
    }

    @Implementation
    protected void cancel(long extractor) {
        cancelled.replace(extractor, true);
    }
}
