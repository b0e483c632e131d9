// The start under Robolectric, the app's host here: puts the .mp4 files of the folder named by
// -Dvideos into the device's DCIM/Camera, launches the launcher as Android would, waits for the
// list, writes the screen to target/start-screen.png and prints what the list shows.
// Run: mvn test -Dtest=StartApp -Dvideos=FOLDER (its name keeps it out of the plain test run).
package com.prirovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.prirovik.video.emoji.MainActivity;
import com.prirovik.videos.adapters.LocalVideosGridAdapter;
import com.prirovik.videos.beans.LocalVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("videos");
        if (folder == null || !new File(folder).isDirectory()) {
            throw new IllegalArgumentException("name a folder of .mp4 files: -Dvideos=FOLDER");
        }
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (File video : new File(folder).listFiles()) {
            if (video.getName().toLowerCase().endsWith(".mp4")) {
                Files.copy(video.toPath(), new File(camera, video.getName()).toPath());
            }
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prirovik.video.emoji", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View loading = activity.findViewById(com.prirovik.video.emoji.R.id.main_load_progress_view);
        long end = System.currentTimeMillis() + 120000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle(20);
        }
        // Time for the thumbnails to load and fade in.
        for (int i = 0; i < 50; i++) {
            idle(40);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("screen: " + png);
        LocalVideosGridAdapter adapter = ReflectionHelpers.getField(activity, "adapter");
        String header = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            LocalVideo video = adapter.getItem(i);
            if (!video.getHeaderName().equals(header)) {
                header = video.getHeaderName();
                System.out.println("[" + header + "]");
            }
            System.out.println("  " + new File(video.getVideoFilePath()).getName()
                    + "  thumbnail " + (new File(video.getThumbnail()).isFile() ? "made" : "missing"));
        }
        if (adapter.getCount() == 0) {
            System.out.println("(no video: the empty view shows)");
        }
    }

    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms / 2);
    }
}
