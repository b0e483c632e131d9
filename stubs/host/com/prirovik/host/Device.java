// Stand-in for the device's storage and media services under Robolectric: mounted external
// storage, a MediaStore that lists the video files really stored there, a MediaPlayer that knows
// the real length of any video file (read through FFmpeg), and frames at the display's pace.
package com.prirovik.host;

import android.os.Environment;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;

public final class Device {
    private Device() {
    }

    public static void setUp() {
        // One card, as on a device: the public folders (DCIM, ...) lie in the storage directory.
        Path card = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(card);
        ShadowEnvironment.setExternalStoragePublicDirectory(card);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // Frames come at the display's pace, as the clock moves, not all at once: a view that
        // animates for as long as it shows (a spinning progress wheel) would else never let the
        // main looper go idle.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The player's view of a file: its real length, or null (the player refuses it) when FFmpeg
     * can't read a video from it.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        String path = ReflectionHelpers.getField(dataSource, "dataSource");
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(path)) {
            if (!grabber.hasVideo()) {
                return null;
            }
            return new ShadowMediaPlayer.MediaInfo((int) (grabber.getLengthInTime() / 1000), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
