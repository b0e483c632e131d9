// Stand-in for the maker's native media engine under Robolectric: FrameToMp4Ex's natives. Each
// writeFrame encodes the pixels of the bitmap handed to prepare; a duration of -1 ends the file.
package com.brilano.video.medialib;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FrameToMp4Ex.class)
public class ShadowFrameToMp4Ex {

    @Implementation
    protected long prepare(Bitmap bitmap, String output, int width, int height, int qmin, int qmax, int bitrate) {
        return ShadowFrameToMp4.add(new ShadowFrameToMp4.Writer(output, bitmap));
    }

    @Implementation
    protected void writeFrame(long ptr, int duration, int timeBase) {
        ShadowFrameToMp4.Writer writer = ShadowFrameToMp4.writers.get(ptr);
        if (duration == -1) {
            writer.finish();
        } else {
            writer.write(writer.bitmap, duration, timeBase);
        }
    }

    @Implementation
    protected void complete(long ptr) {
        ShadowFrameToMp4.writers.remove(ptr).finish();
    }
}
