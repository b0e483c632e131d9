/*
 * Exercises MediaApi under Robolectric on short clips made by Clips in a temporary folder: reading
 * file info, writing thumbnails, merging picture with sound, transcoding with a watermark,
 * stopping a transcode, extracting frames, and cutting or speeding up a part. Outputs are checked
 * by reading them back with Clips.read and by the callbacks recorded in Reports.
 */
package com.brilano.video.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.prirovik.testing.Clips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaApiTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    String clip(String name, int w, int h, double seconds, boolean sound, int rotation) throws Exception {
        // Each clip is made at 10 frames per second: getFps reports 10, and the tests turn picture
        // counts into seconds by dividing by 10.
        return Clips.make(new File(dir.getRoot(), name), w, h, seconds, 10, sound, rotation).getPath();
    }

    String out(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    /** Records what MediaApi reports. */
    static class Reports implements MediaApi.MediaOperationCallback {
        /**
         * Callback names in call order; a thumbnail success also records its path.
         */
        final List<String> events = new ArrayList<>();

        public void mergeSuccess() { events.add("mergeSuccess"); }
        public void mergeError() { events.add("mergeError"); }
        public void getVideoThumbSuccess(String videoThumb) { events.add("thumb " + videoThumb); }
        public void getVideoThumbError() { events.add("thumbError"); }
        public void transcodeSuccess() { events.add("transcodeSuccess"); }
        public void transcodeError() { events.add("transcodeError"); }
        public void crash(Exception e) { events.add("crash"); }
    }

    @Test
    public void mediaInfoHasTheSizeTurnRateAndSoundAndTheFormatFromTheName() throws Exception {
        String video = clip("a.mp4", 160, 120, 1, true, 90);
        MediaApi api = new MediaApi();

        MediaInfo info = api.getMediaInfo(video);
        assertEquals(160, info.getWidth());
        assertEquals(120, info.getHeight());
        assertEquals(90, info.getRotate());
        assertEquals(10, info.getFps());
        assertTrue(info.hasAudio());
        assertEquals(MediaInfo.VideoFormat.MP4, info.videoFormat);
        assertEquals(1.0, api.getMediaDuration(video), 0.1);

        File upper = new File(out("b.MP4"));
        Files.copy(new File(video).toPath(), upper.toPath());
        // The format comes from the file name, and only a lower-case extension matches: the same
        // bytes named b.MP4 give NONE, named c.mkv give MKV.
        assertEquals(MediaInfo.VideoFormat.NONE, api.getMediaInfo(upper.getPath()).videoFormat);
        File mkv = new File(out("c.mkv"));
        Files.copy(new File(video).toPath(), mkv.toPath());
        assertEquals(MediaInfo.VideoFormat.MKV, api.getMediaInfo(mkv.getPath()).videoFormat);

        assertTrue(api.getAudioInfo(video).hasAudio());
        // A clip without sound gives null audio info rather than an info whose hasAudio is false,
        // and a missing file gives null media info.
        assertNull(api.getAudioInfo(clip("silent.mp4", 32, 32, 0.3, false, 0)));
        assertNull(api.getMediaInfo(out("missing.mp4")));
    }

    @Test
    public void theThumbnailIsTheFirstFrameTurnedUprightAndWrittenToTheName() throws Exception {
        Reports reports = new Reports();
        MediaApi api = new MediaApi(reports);
        String thumb = out("thumb.jpg");

        api.getVideoThumb(clip("a.mp4", 160, 120, 0.5, false, 90), thumb);
        Bitmap bitmap = BitmapFactory.decodeFile(thumb);
        // The 160x120 clip turned by 90 degrees comes out 120 wide and 160 tall, and its middle
        // pixel (60, 80) is red.
        assertEquals(120, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        assertTrue(Color.red(bitmap.getPixel(60, 80)) > 200);
        assertEquals("thumb " + thumb, reports.events.get(0));

        // What the listener returns is what gets written.
        api.setOnFrameSavedListener((path, decoded) -> Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The listener stays set, so it also shapes the numbered thumbnail checked further down.
        api.getVideoThumb(clip("b.mp4", 64, 48, 0.5, false, 0), thumb);
        assertEquals(10, BitmapFactory.decodeFile(thumb).getWidth());

        api.getVideoThumb(out("missing.mp4"), thumb);
        assertEquals("thumbError", reports.events.get(reports.events.size() - 1));

        // Without a name the frame is numbered in the temporary folder; a failed write is no success.
        api.getVideoThumb(clip("c.mp4", 64, 48, 0.5, false, 0), null);
        // With no name, the first numbered file is 0.jpg in the JVM's temporary folder, not in the
        // rule's folder.
        File numbered = new File(System.getProperty("java.io.tmpdir"), "0.jpg");
        assertEquals("thumb " + numbered.getPath(), reports.events.get(reports.events.size() - 1));
        assertEquals(10, BitmapFactory.decodeFile(numbered.getPath()).getWidth());
        api.getVideoThumb(clip("d.mp4", 64, 48, 0.5, false, 0), out("no/such/thumb.jpg"));
        // A folder that doesn't exist makes the write fail, which is reported as crash.
        assertEquals("crash", reports.events.get(reports.events.size() - 1));
    }

    @Test
    public void mergeTakesThePictureOfOneFileAndTheSoundOfAnother() throws Exception {
        String picture = clip("picture.mp4", 64, 48, 1, false, 0);
        String shortSound = clip("short.mp4", 32, 32, 0.4, true, 0);
        String longSound = clip("long.mp4", 32, 32, 2, true, 0);
        MediaApi api = new MediaApi();

        // These calls return 0 on a good run. With the adjust strategy and a shorter sound, the
        // output keeps the picture's 1 second (10 pictures) and the sound's own 0.4 seconds.
        assertEquals(0, api.mergeVideoEx(picture, shortSound, out("adjust.mp4"), MediaApi.MERGE_STRATEGY_ADJUST));
        Clips.Info adjusted = Clips.read(new File(out("adjust.mp4")));
        assertEquals(64, adjusted.width);
        assertEquals(1.0, adjusted.pictures.size() / 10.0, 0.1);
        assertEquals(0.4, adjusted.soundSeconds, 0.1);

        // With the added argument, the 2-second sound is cut to the picture's 1 second.
        assertEquals(0, api.mergeVideoEx(picture, longSound, out("cut.mp4"), MediaApi.MERGE_STRATEGY_ADJUST, 0.5));
        assertEquals(1.0, Clips.read(new File(out("cut.mp4"))).soundSeconds, 0.1);

        Reports reports = new Reports();
        List<double[]> progress = new ArrayList<>();
        api = new MediaApi(reports);
        api.setMergeCallback((current, total) -> progress.add(new double[]{current, total}));
        api.merge(picture, shortSound, out("looped.mp4"));
        // With merge, the 0.4-second sound ends up lasting the picture's full second.
        assertEquals(1.0, Clips.read(new File(out("looped.mp4"))).soundSeconds, 0.1);
        assertEquals("mergeSuccess", reports.events.get(0));
        double[] last = progress.get(progress.size() - 1);
        // The last progress report has current within 0.15 of total, that is, at the end.
        assertEquals(last[1], last[0], 0.15);
    }

    @Test
    public void transcodingKeepsPictureAndSoundAddsTheWatermarkAndCanBeStopped() throws Exception {
        String video = clip("a.mp4", 64, 48, 0.5, true, 90);
        Bitmap mark = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLUE);
        String markFile = out("mark.png");
        MediaUtils.saveBitmap(mark, markFile);
        Reports reports = new Reports();
        MediaApi api = new MediaApi(reports);

        // The sync call reports through its return value only: the event list later holds just the
        // two events of the async calls.
        assertTrue(api.transCodeWatermarkSync(video, out("marked.mp4"), markFile));
        Clips.Info marked = Clips.read(new File(out("marked.mp4")));
        // The blue mark lands at the top-left corner of the first frame, while a point outside it
        // keeps the clip's red.
        Clips.assertColor(0x0000FF, marked.rgb(0, 4, 4));
        Clips.assertColor(0xFF0000, marked.rgb(0, 40, 30));
        assertEquals(0.5, marked.soundSeconds, 0.1);
        api.transcodeWatermark(video, out("marked2.mp4"), markFile);
        api.transcodeWatermark(video, out("unmarked.mp4"), out("no-mark.png"));
        // The events are read right after the calls return, so each call has reported by then:
        // success for the real mark and error for the missing one.
        assertEquals("[transcodeSuccess, transcodeError]", reports.events.toString());

        assertEquals(0, api.toMP4(video, out("half.mp4"), 0.5));
        // The factor 0.5 halves the size: 64 wide becomes 32.
        assertEquals(32, Clips.read(new File(out("half.mp4"))).width);
        assertEquals(0, api.transCodeFile(video, out("copy.mp4")));
        assertEquals(0.5, Clips.read(new File(out("copy.mp4"))).seconds, 0.1);
        // The copy keeps the 90-degree turn of its source.
        assertEquals(90, api.getMediaInfo(out("copy.mp4")).getRotate());

        String longVideo = clip("long.mp4", 320, 240, 8, false, 0);
        Thread stopper = new Thread(() -> {
            sleep(30);
            api.terminationTranscode();
        });
        stopper.start();
        // Stopped from another thread while the 8-second clip is still being transcoded,
        // transCodeFile returns a negative value.
        assertTrue(api.transCodeFile(longVideo, out("stopped.mp4")) < 0);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void framesAreTakenEveryStepAndAPartIsSplitOff() throws Exception {
        String video = clip("a.mp4", 80, 60, 1.2, true, 0);
        MediaApi api = new MediaApi();
        File frames = dir.newFolder("frames");

        api.extractVideoStep(video, 0.4, new NormalFrameExtractingCallback(frames, 0, 40));
        // A step of 0.4 over 1.2 seconds gives three frames; the one in 2.jpeg is 40 wide, from an
        // 80-wide clip.
        assertEquals(3, frames.list().length);
        assertEquals(40, BitmapFactory.decodeFile(new File(frames, "2.jpeg").getPath()).getWidth());

        List<Double> progress = new ArrayList<>();
        api.setSplitProgressCallback(progress::add);
        // Splitting from 0.4 to 0.8 keeps about four pictures and 0.4 seconds of sound, and its
        // first picture is green in the middle.
        assertEquals(0, api.splitVideo(video, out("part.mp4"), 0.4, 0.8));
        Clips.Info part = Clips.read(new File(out("part.mp4")));
        assertEquals(4, part.pictures.size(), 1);
        assertEquals(0.4, part.soundSeconds, 0.1);
        Clips.assertColor(0x00FF00, part.rgb(0, 40, 30));
        assertEquals(1.0, progress.get(progress.size() - 1), 0.1);

        assertEquals(0, api.videoSpliteEx(video, out("fast.mp4"), 0, 1.2, 2));
        // A factor of 2 over the whole 1.2 seconds leaves six pictures, 0.6 seconds' worth.
        assertEquals(0.6, Clips.read(new File(out("fast.mp4"))).pictures.size() / 10.0, 0.1);
        assertEquals(0, api.videoSpeedy(video, out("speedy.mp4"), 0.5));
        // A factor of 0.5 doubles the 1.2 seconds of sound to 2.4.
        assertEquals(2.4, Clips.read(new File(out("speedy.mp4"))).soundSeconds, 0.15);
    }
}
