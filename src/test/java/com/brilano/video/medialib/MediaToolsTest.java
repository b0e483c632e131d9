/*
 * Runs each media tool once on small clips that Clips writes into a per-test temporary folder,
 * then reads the output back with Clips.read and checks its length, size, sound and colours.
 * Covers frame extraction with cancellation and errors, bitmap-to-MP4 writing, sound conversion,
 * gluing and speed changes, and scaled splitting. Clip frames are solid red, green, then blue by
 * thirds, so a colour check shows which part of the source a frame came from.
 */
package com.brilano.video.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.prirovik.testing.Clips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaToolsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The clip is 64×48 at 10 fps with no turn, so 1.5 s gives 15 frames: 0–4 red, 5–9 green and
     * 10–14 blue.
     */
    String clip(String name, double seconds, boolean sound) throws Exception {
        return Clips.make(new File(dir.getRoot(), name), 64, 48, seconds, 10, sound, 0).getPath();
    }

    File out(String name) {
        return new File(dir.getRoot(), name);
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Records the extractor's callbacks; cancels at the frame numbered cancelAt. */
    static class Frames implements FrameExtractor.OnFrameExtractingCallback {
        /**
         * Each entry holds index, pts, time, duration and the pixel at (1, 1), in that order.
         */
        final List<long[]> frames = new ArrayList<>();
        Exception error;
        boolean completed;
        FrameExtractor extractor;
        int cancelAt = -1;

        public void onFrameExtractingError(Exception exception) { error = exception; }
        public void onFrameExtractingCompleted() { completed = true; }
        public void onFrameExtracting(long index, Bitmap bitmap, long pts, long time, int rotation, long duration) {
            frames.add(new long[]{index, pts, time, duration, bitmap.getPixel(1, 1)});
            if (index == cancelAt) {
                // Because cancel runs inside the callback, every frame up to and including
                // cancelAt has already been recorded.
                extractor.cancel();
            }
        }
    }

    @Test
    public void theExtractorHandsOverEachFrameOfThePartAndStopsWhenCancelled() throws Exception {
        String video = clip("a.mp4", 1.5, false);
        Frames frames = new Frames();
        FrameExtractor extractor = new FrameExtractor(video);
        extractor.setCallback(frames);

        // Asks for 0.5 s starting at 0.5 s, which is the green third and about five or six frames
        // at 10 fps. The second frame's pts and time of 100000 µs show that both count from the
        // part's start, and duration carries the part's 500000 µs.
        extractor.extract(0.5, 0.5);
        assertTrue(frames.completed);
        assertEquals(6, frames.frames.size(), 1);
        assertEquals(0, frames.frames.get(0)[0]);
        assertEquals(0, frames.frames.get(0)[1]);
        assertEquals(100000, frames.frames.get(1)[1]);
        assertEquals(100000, frames.frames.get(1)[2]);
        assertEquals(500000, frames.frames.get(1)[3]);
        Clips.assertColor(0x00FF00, (int) frames.frames.get(1)[4]);

        Frames cancelled = new Frames();
        FrameExtractor stopped = new FrameExtractor(video);
        cancelled.extractor = stopped;
        cancelled.cancelAt = 2;
        stopped.setCallback(cancelled);
        // Cancelling at index 2 must leave three frames and no completion callback.
        stopped.extract();
        assertEquals(3, cancelled.frames.size());
        assertFalse(cancelled.completed);

        Frames broken = new Frames();
        FrameExtractor missing = new FrameExtractor(out("missing.mp4").getPath());
        missing.setCallback(broken);
        missing.extract();
        assertTrue(broken.error instanceof FFMPEGException);
    }

    @Test
    public void frameToMp4WritesEachBitmapForItsDuration() throws Exception {
        FrameToMp4 toMp4 = new FrameToMp4(out("a.mp4").getPath(), 10);
        // Red lasts 500000 µs, and each blue frame, given no duration, is expected to take 0.1 s
        // at 10 fps. That makes 0.5 + 5 × 0.1 = 1.0 s, with red at 0.4 s and blue at 0.6 s.
        toMp4.writeFrame(solid(Color.RED), 500000);
        for (int i = 0; i < 5; i++) {
            toMp4.writeFrame(solid(Color.BLUE));
        }
        toMp4.release();
        Clips.Info info = Clips.read(out("a.mp4"));
        assertEquals(1.0, info.seconds, 0.1);
        Clips.assertColor(0xFF0000, info.rgb(info.frameAt(0.4), 10, 10));
        Clips.assertColor(0x0000FF, info.rgb(info.frameAt(0.6), 10, 10));

        FrameToMp4Ex toMp4Ex = new FrameToMp4Ex(out("b.mp4").getPath(), 64, 48, 0);
        // FrameToMp4Ex is drawn into through its own bitmap, and three writeFrame(200000) calls
        // are expected to give 0.6 s, green first and red last.
        Canvas canvas = new Canvas(toMp4Ex.getFrameBitmap());
        for (int color : new int[]{Color.GREEN, Color.GREEN, Color.RED}) {
            canvas.drawColor(color);
            toMp4Ex.writeFrame(200000);
        }
        toMp4Ex.writeFrame(-1);
        toMp4Ex.release();
        Clips.Info ex = Clips.read(out("b.mp4"));
        assertEquals(0.6, ex.seconds, 0.15);
        Clips.assertColor(0x00FF00, ex.rgb(ex.frameAt(0.3), 10, 10));
        Clips.assertColor(0xFF0000, ex.rgb(ex.pictures.size() - 1, 10, 10));
    }

    @Test
    public void soundIsConvertedGluedAndSpedUpOrSlowedDownWithThePicture() throws Exception {
        String a = clip("a.mp4", 0.5, true);
        String b = clip("b.mp4", 0.3, true);

        assertEquals(0, new Mp4Convertor().convert(a, out("a.m4a").getPath()));
        Clips.Info converted = Clips.read(out("a.m4a"));
        assertNull(converted.videoCodec);
        assertEquals(0.5, converted.soundSeconds, 0.1);

        String soundOnly = out("a.m4a").getPath();
        // The 0.5 s of sound plus the 0.3 s clip must glue to 0.8 s and leave no intermediate file
        // beside the first input. A missing input returns -1.
        assertEquals(0, new AudioGluer().convertAndGlue(out("glued.m4a").getPath(), new String[]{soundOnly, b}));
        assertEquals(0.8, Clips.read(out("glued.m4a")).soundSeconds, 0.1);
        assertFalse(new File(soundOnly + ".glue.tmp.m4a").exists());
        assertEquals(-1, new AudioGluer().convertAndGlue(out("none.m4a").getPath(), new String[]{out("missing.mp3").getPath()}));

        String video = clip("v.mp4", 1, true);
        // Double speed on the 1 s, 10-frame clip should leave about 5 frames (5 / 10.0 = 0.5) and
        // 0.5 s of sound. With the last argument true, the sound measures 0.
        assertEquals(0, new MediaAccelerator().accelerate(video, out("fast.mp4").getPath(), 2, false));
        Clips.Info fast = Clips.read(out("fast.mp4"));
        assertEquals(0.5, fast.pictures.size() / 10.0, 0.1);
        assertEquals(0.5, fast.soundSeconds, 0.1);
        assertEquals(0, new MediaAccelerator().accelerate(video, out("mute.mp4").getPath(), 2, true));
        assertEquals(0, Clips.read(out("mute.mp4")).soundSeconds, 0);

        // Half speed should give about 20 frames and 2.0 s of sound.
        assertEquals(0, new MediaDecelerator().decelerate(video, out("slow.mp4").getPath(), 2, false));
        Clips.Info slow = Clips.read(out("slow.mp4"));
        assertEquals(2.0, slow.pictures.size() / 10.0, 0.15);
        assertEquals(2.0, slow.soundSeconds, 0.15);
    }

    @Test
    public void splitVideoReencodesThePartScaledWithItsSound() throws Exception {
        // The 90° turn makes the 160×120 clip 120×160, and the argument 80 halves that to 60×80,
        // whose centre (30, 40) must read green from the middle third.
        String video = Clips.make(out("big.mp4"), 160, 120, 1.5, 10, true, 90).getPath();
        List<Double> progress = new ArrayList<>();

        MediaUtils.splitVideo(video, out("part.mp4").getPath(), 0.5, 0.5, 80, false, progress::add);

        Clips.Info part = Clips.read(out("part.mp4"));
        assertEquals(60, part.width);
        assertEquals(80, part.height);
        assertEquals(0.5, part.seconds, 0.15);
        assertEquals(0.5, part.soundSeconds, 0.15);
        Clips.assertColor(0x00FF00, part.rgb(0, 30, 40));
        // Progress must end at no more than 0.95, and the temporary file beside the output must be
        // gone.
        assertTrue(progress.get(progress.size() - 1) <= 0.95);
        assertFalse(new File(out("part.mp4").getPath() + ".tmp.mp4").exists());
    }
}
