/*
 * Robolectric tests of the main screen, which scans device storage for videos and shows them in a
 * grid grouped by folder. Each test fills external storage and the media table, starts the
 * activity through launch, which waits out the loading spinner, then checks the adapter, the grid
 * and the intent that a tap starts.
 */
package com.prirovik.video.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.prirovik.testing.Clips;
import com.prirovik.videos.adapters.LocalVideosGridAdapter;
import com.prirovik.videos.beans.LocalVideo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the activity through its whole setup, then idles until the load progress view stops
     * being visible, so the adapter is filled before any assertion reads it.
     */
    private MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Clips.idleUntil(() -> activity.findViewById(R.id.main_load_progress_view).getVisibility() != View.VISIBLE);
        return activity;
    }

    @Test
    public void listsVideosByFolderWithThumbnailsAndOpensTheTappedOne() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Only a.mp4 under Camera and b.MP4 under Trips are real clips; the one-byte .avi and a
        // media row whose file was never written must not be listed, which the count of two
        // checks.
        File camera = Clips.make(new File(dcim, "Camera/a.mp4"), 64, 48, 0.5, 10, false, 0);
        Clips.make(new File(dcim, "Trips/b.MP4"), 64, 48, 0.5, 10, false, 0);
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "Camera/c.avi"))) {
            out.write(1);
        }
        ContentValues gone = new ContentValues();
        gone.put(MediaStore.MediaColumns.DATA, new File(dcim, "Camera/gone.mp4").getPath());
        gone.put(MediaStore.MediaColumns.DISPLAY_NAME, "gone.mp4");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gone);

        MainActivity activity = launch();

        StickyGridHeadersGridView grid = activity.findViewById(R.id.main_videos_grid_view);
        // The adapter sits in a private field, so it is read by reflection.
        LocalVideosGridAdapter adapter = ReflectionHelpers.getField(activity, "adapter");
        LocalVideo first = adapter.getItem(0);
        assertEquals(2, adapter.getCount());
        assertEquals("Camera", first.getHeaderName());
        assertEquals("Trips", adapter.getItem(1).getHeaderName());
        // The first item's thumbnail must already be a non-empty file once loading ends.
        assertTrue(new File(first.getThumbnail()).length() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.main_data_empty_view).getVisibility());

        // Grid positions 0 and 1 are the Camera header and its filler; 2 is its first video.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Tapping the first Camera video starts the editor with that clip's absolute path in the
        // videoPath extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(camera.getAbsolutePath(), started.getStringExtra("videoPath"));
    }

    @Test
    public void showsTheEmptyViewWhenThereIsNoVideo() throws Exception {
        // With no files and no media rows, the spinner goes away and the empty view is left
        // visible.
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_data_empty_view).getVisibility());
    }
}
