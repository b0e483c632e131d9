/*
 * Robolectric tests of saving from the editor and of the share buttons. Tests open a clip through
 * EditorActivityTest's helpers, may add stickers with time ranges, then call save, which clicks
 * the save button and waits for the share panel; the written file is read back with Clips to check
 * its size, codec, length and the colour of chosen pixels in chosen frames.
 */
package com.prirovik.video.emoji;

import static com.prirovik.video.emoji.EditorActivityTest.addSticker;
import static com.prirovik.video.emoji.EditorActivityTest.clip;
import static com.prirovik.video.emoji.EditorActivityTest.open;
import static com.prirovik.video.emoji.EditorActivityTest.rangeBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.prirovik.testing.Clips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {

    /**
     * Blocks, idling, until the share panel is visible, then returns the file whose path that
     * panel shows, so the editor must already hold a loaded clip.
     */
    static File save(EditorActivity editor) throws InterruptedException {
        editor.findViewById(R.id.button_top_save).performClick();
        Clips.idleUntil(() -> editor.findViewById(R.id.editor_share_view).getVisibility() == View.VISIBLE);
        return new File(editor.<TextView>findViewById(R.id.editor_share_video_path_text_view).getText().toString());
    }

    @Test
    public void saveWritesASquareVideoWithEachStickerInsideItsRangeAndTheSound() throws Exception {
        EditorActivity editor = open(clip(1.5, true));
        addSticker(editor, 2, 5);            // a yellow square
        rangeBar(editor, 0).setValue(0, 30);
        // Adds a second item; its range bar is index 1, so the cyan sticker below gets a range of
        // its own.
        editor.findViewById(R.id.button_item_add).performClick();
        addSticker(editor, 2, 15);           // a cyan square, at the same place
        rangeBar(editor, 1).setValue(70, 100);

        File saved = save(editor);

        assertEquals(new File(EditorActivity.IMAGE_SAVE_PATH).getAbsolutePath(), saved.getParent());
        // The name is the save time: a four-digit year, month and day, an underscore, then hours,
        // minutes and seconds joined by dots.
        assertTrue(saved.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
        Clips.Info video = Clips.read(saved);
        assertEquals("h264", video.videoCodec);
        // A 1.5 s clip comes out as a 480 by 480 H.264 video whose picture and sound each last 1.5
        // s, within 0.15 s.
        assertEquals(480, video.width);
        assertEquals(480, video.height);
        assertEquals(1.5, video.seconds, 0.15);
        assertEquals(1.5, video.soundSeconds, 0.15);
        // The clip (red, green, then blue) fills the middle band; the stickers sit at its centre.
        Clips.assertColor(0xF2F230, video.rgb(video.frameAt(0.2), 240, 240));
        Clips.assertColor(0x00FF00, video.rgb(video.frameAt(0.75), 240, 240));
        Clips.assertColor(0x30F2F2, video.rgb(video.frameAt(1.3), 240, 240));
        // At x 100, away from the centre, the frame at 1.3 s shows the clip's blue, so the sticker
        // covers only part of the picture.
        Clips.assertColor(0x0000FF, video.rgb(video.frameAt(1.3), 100, 240));
        // Above the picture: its blurred copy, not black.
        Clips.assertColor(0xFF0000, video.rgb(video.frameAt(0.2), 240, 10));

        // Removing the id from the stored row URI must leave the external video table's URI.
        Uri uri = ReflectionHelpers.getField(editor, "savedVideoUri");
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        // Walks every row's file path, because the saved file must be listed in the media table by
        // its path.
        try (Cursor row = editor.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            boolean listed = false;
            while (row.moveToNext()) {
                listed |= saved.getPath().equals(row.getString(0));
            }
            assertTrue(listed);
        }
        // The share preview button's background is a 480-pixel-wide bitmap whose centre carries
        // the yellow sticker, so it comes from a frame inside the first sticker's range.
        BitmapDrawable preview = (BitmapDrawable) editor.findViewById(R.id.button_share_preview).getBackground();
        assertEquals(480, preview.getBitmap().getWidth());
        Clips.assertColor(0xF2F230, preview.getBitmap().getPixel(240, 240));
    }

    @Test
    public void theBackgroundOfAVideoOver20FpsIsBlurredAnewEverySecondFrame() throws Exception {
        // At 30 fps the clip turns green at frame 11: frame 11 keeps frame 10's red background.
        File clip = Clips.make(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/fast.mp4"),
                160, 120, 1.1, 30, false, 0);
        // A 160x120 clip scaled to the 480 width is 360 high and centred between y 60 and 420, so
        // y 10 lies in the blurred band above it.
        Clips.Info video = Clips.read(save(open(clip)));

        Clips.assertColor(0x00FF00, video.rgb(11, 240, 240));
        Clips.assertColor(0xFF0000, video.rgb(11, 240, 10));
        Clips.assertColor(0x00FF00, video.rgb(12, 240, 10));
    }

    @Test
    public void aTurnedClipThatPlaysTallerThanWideIsCentredBetweenBlurredSides() throws Exception {
        // 160x120 turned a quarter: upright 120x160, scaled to 360x480 between x 60 and 420. At
        // frame 11 the picture is green while the background is still frame 10's red.
        File clip = Clips.make(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/turned.mp4"),
                160, 120, 1.1, 30, false, 90);
        Clips.Info video = Clips.read(save(open(clip)));

        // Points inside the picture column from x 60 to 420 are green, even near its top and
        // bottom corners, while x 50 and 430 fall in the side bands that still show frame 10's
        // red.
        Clips.assertColor(0x00FF00, video.rgb(11, 240, 240));
        Clips.assertColor(0x00FF00, video.rgb(11, 70, 10));
        Clips.assertColor(0x00FF00, video.rgb(11, 410, 470));
        Clips.assertColor(0xFF0000, video.rgb(11, 50, 240));
        Clips.assertColor(0xFF0000, video.rgb(11, 430, 240));
    }

    @Test
    public void eachShareButtonHandsTheFileToItsAppWhenInstalledAndIsOffWhenNot() throws Exception {
        // Registers only these two apps as installed, so the Instagram and YouTube buttons must be
        // disabled even before saving.
        for (String app : new String[]{"com.twitter.android", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        EditorActivity editor = open(clip(0.5, false));
        assertFalse(editor.findViewById(R.id.item_instagram).isEnabled());
        assertFalse(editor.findViewById(R.id.item_youtube).isEnabled());
        assertTrue(editor.findViewById(R.id.item_twitter).isEnabled());
        File saved = save(editor);

        editor.findViewById(R.id.item_twitter).performClick();
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        // Twitter gets an ACTION_SEND aimed at its package, carrying the saved file as a file URI
        // stream.
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        editor.findViewById(R.id.item_facebook).performClick();
        assertEquals("com.facebook.katana", shadowOf(editor).getNextStartedActivity().getPackage());
        // After the Facebook share, the latest toast must be the share_successfully text.
        assertEquals(editor.getString(R.string.share_successfully), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.button_share_preview).performClick();
        // The preview button opens a chooser whose wrapped intent streams the same file.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), inner.getParcelableExtra(Intent.EXTRA_STREAM));

        editor.findViewById(R.id.item_instagram).performClick();
        // Clicking the disabled Instagram button starts nothing.
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
    }
}
