// Stand-in for the maker's native media engine under Robolectric: FrameToMp4's natives, writing
// the bitmaps as an H.264 MP4 through JavaCV, each frame lasting the duration it is given.
package com.brilano.video.medialib;

import android.graphics.Bitmap;

import com.prirovik.host.Ffmpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(FrameToMp4.class)
public class ShadowFrameToMp4 {
    static final AtomicLong handles = new AtomicLong();
    static final Map<Long, Writer> writers = new ConcurrentHashMap<>();

    /**
     * A file being written, with the time its next frame starts at.
     */
    static final class Writer {
        final Ffmpeg.FrameWriter frames;
        final Bitmap bitmap;
        long ptsUs;
        boolean finished;

        Writer(String output, Bitmap bitmap) {
            this.frames = new Ffmpeg.FrameWriter(output);
            this.bitmap = bitmap;
        }

        void write(Bitmap frame, int duration, int timeBase) {
            try {
                frames.write(frame, ptsUs);
            } catch (Exception e) {
                throw new FFMPEGException("frame to mp4 error", -1);
            }
            ptsUs += (long) duration * 1000000 / timeBase;
        }

        void finish() {
            if (finished) {
                return;
            }
            finished = true;
            try {
                frames.finish(ptsUs);
            } catch (Exception e) {
                throw new FFMPEGException("frame to mp4 error", -1);
            }
        }
    }

    static long add(Writer writer) {
        long handle = handles.incrementAndGet();
        writers.put(handle, writer);
        return handle;
    }

    @Implementation
    protected long prepare(String output, int width, int height, int qmin, int qmax) {
        return add(new Writer(output, null));
    }

    @Implementation
    protected void writeFrame(long ptr, Bitmap bitmap, int duration, int timeBase) {
        writers.get(ptr).write(bitmap, duration, timeBase);
    }

    @Implementation
    protected void complete(long ptr) {
        writers.remove(ptr).finish();
    }
}
