/*
 * Runs the fast and slow canvas encoders through the same lock, draw, unlock and write sequence,
 * then checks that both outputs read back as the same H.264 video.
 */
package com.prirovik.canvasencoder;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;

import com.prirovik.testing.Clips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CanvasEncoderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void bothEncodersWriteWhatWasDrawnAtItsTime() throws Exception {
        File fast = new File(dir.getRoot(), "fast.mp4");
        File slow = new File(dir.getRoot(), "slow.mp4");
        // Both encoders are built at 64×48 and 10 fps; only their fourth argument differs.
        CanvasEncoder[] encoders = {
                new FastCanvasEncoder(fast.getPath(), 64, 48, 64 * 48 * 4, 10),
                new SlowCanvasEncoder(slow.getPath(), 64, 48, 0, 10)};
        for (CanvasEncoder encoder : encoders) {
            // Ten frames at 100000 µs steps, each lasting 100000 µs, make 1.0 s. Frames 0–4 are
            // red and 5–9 blue, so the centre pixel (32, 24) must read red at 0.3 s and blue at
            // 0.7 s.
            for (int i = 0; i < 10; i++) {
                Canvas canvas = encoder.lockCanvas();
                canvas.drawColor(i < 5 ? Color.RED : Color.BLUE);
                encoder.unlockCanvas(canvas);
                encoder.writeFrame(i * 100000L, 100000);
            }
            encoder.endWrite();
            encoder.release();
        }

        for (File file : new File[]{fast, slow}) {
            Clips.Info info = Clips.read(file);
            assertEquals("h264", info.videoCodec);
            assertEquals(64, info.width);
            assertEquals(1.0, info.seconds, 0.15);
            Clips.assertColor(0xFF0000, info.rgb(info.frameAt(0.3), 32, 24));
            Clips.assertColor(0x0000FF, info.rgb(info.frameAt(0.7), 32, 24));
        }
    }
}
