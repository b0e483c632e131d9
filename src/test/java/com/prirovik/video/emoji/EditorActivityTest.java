/*
 * Drives EditorActivity under Robolectric against a real clip written to external storage. The
 * tests cover opening and playing, failing on a broken file, adding stickers and the
 * recent-sticker list, touch editing, range-based visibility, the playback buttons, back
 * navigation, and the session and rating prompt on resume. The helpers open the activity with the
 * clip path in the intent, reach the private player by reflection, and send touches in the editing
 * area's coordinates. Time moves both by idling the main looper and, for the sticker timer, by
 * real sleeps, so the order of tick and Clips.idle calls matters.
 */
package com.prirovik.video.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.view.TextureView;

import com.prirovik.common.ui.RangeSeekBar;
import com.prirovik.common.ui.StickerImageView;
import com.prirovik.common.util.AdManager;
import com.prirovik.testing.Clips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Every test writes the same path: a 160×120 clip at 10 fps with no turn, red, green then blue
     * by thirds.
     */
    static File clip(double seconds, boolean sound) throws Exception {
        return Clips.make(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"),
                160, 120, seconds, 10, sound, 0);
    }

    /**
     * setup() runs create, start and resume. The 100 ms of looper time then lets work posted
     * during startup run before the test looks.
     */
    static EditorActivity open(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", video.getPath());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Clips.idle(100);
        return editor;
    }

    /**
     * mediaPlayerFront is private, so it is read by reflection.
     */
    static MediaPlayer player(EditorActivity editor) {
        return ReflectionHelpers.getField(editor, "mediaPlayerFront");
    }

    /**
     * Taps the menu button of the group, then the sticker at position in the grid.
     */
    static StickerImageView addSticker(EditorActivity editor, int group, int position) {
        // Group menu buttons are found by their tag, which is the group number as a string.
        editor.mainMenu.findViewWithTag(String.valueOf(group)).performClick();
        GridView grid = editor.findViewById(R.id.editor_sticker_grid_view);
        // The item id passed is the position itself. The 60 ms idle lets the new sticker be placed
        // before it is returned as the last entry of selectedSticker.
        grid.performItemClick(null, position, position);
        Clips.idle(60);
        return editor.selectedSticker.get(editor.selectedSticker.size() - 1);
    }

    static RangeSeekBar rangeBar(EditorActivity editor, int index) {
        return editor.rangeScrollContainerView.getChildAt(index).findViewById(R.id.item_sticker_range_seek_bar);
    }

    /**
     * A touch on the editing area at the point of the sticker that is at x, y in its own frame.
     */
    static float[] onScreen(StickerImageView sticker, float x, float y) {
        float[] point = {x, y};
        // The view matrix carries the sticker's translation, scale and rotation, and adding left
        // and top turns the result into coordinates of the parent editing area.
        sticker.getMatrix().mapPoints(point);
        point[0] += sticker.getLeft();
        point[1] += sticker.getTop();
        return point;
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets the sticker timer tick (it runs on real time) and the main looper take its messages.
     */
    static void tick() throws InterruptedException {
        // The real sleep gives the timer thread 250 ms, then the looper idle delivers what it
        // posted.
        Thread.sleep(250);
        Clips.idle(20);
    }

    @Test
    public void opensThePickedVideoOverItsBlurredPreviewAndPlaysIt() throws Exception {
        EditorActivity editor = open(clip(2, false));

        assertTrue(player(editor).isPlaying());
        assertEquals(View.GONE, editor.findViewById(R.id.button_play).getVisibility());
        assertTrue(editor.<android.widget.ImageView>findViewById(R.id.editor_bg_image_view).getDrawable() != null);
        // A 160x120 video is fitted inside the square by shrinking its height to 3/4.
        float[] values = new float[9];
        // getTransform fills and returns the passed matrix, so the scale entries are read straight
        // from it.
        editor.<TextureView>findViewById(R.id.editor_front_video_texture_view).getTransform(new Matrix()).getValues(values);
        assertEquals(0.75f, values[Matrix.MSCALE_Y], 1e-3);
        assertEquals(1f, values[Matrix.MSCALE_X], 1e-3);
    }

    @Test
    public void anUnreadableVideoShowsTheErrorAndCloses() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", broken.getPath());
        // Only create() is run: the test expects onCreate itself to finish the activity and show
        // the pick error toast for the three-byte file.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).create().get();

        assertTrue(editor.isFinishing());
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.pick_video_error)));
    }

    @Test
    public void addsStickersFromAGroupAndKeepsTheTwentyMostRecentFirst() throws Exception {
        EditorActivity editor = open(clip(1, false));
        // The emoji group button starts selected, and its grid shows 60 entries.
        assertTrue(editor.findViewById(R.id.button_item_emoji).isSelected());
        assertEquals(60, editor.<GridView>findViewById(R.id.editor_sticker_grid_view).getAdapter().getCount());

        StickerImageView sticker = addSticker(editor, 2, 0);
        assertEquals(sticker.getParent(), editor.mainView);
        assertEquals(1, editor.rangeScrollContainerView.getChildCount());
        assertEquals(View.VISIBLE, editor.rangeMenuView.getVisibility());
        // Position 0 of group 2 is the file s2_1, so file names count from 1.
        assertEquals("images/sticker/s2/s2_1.png", EditorActivity.recentStickerList.get(0));

        // Positions 1–20 add s2_2 to s2_21, 21 entries in all, so the oldest, s2_1, is dropped to
        // keep 20. Adding s2_10 again moves it to the front instead of duplicating it, which
        // leaves s2_21 second.
        for (int position = 1; position <= 20; position++) {
            addSticker(editor, 2, position);
        }
        addSticker(editor, 2, 9);
        assertEquals(20, EditorActivity.recentStickerList.size());
        assertEquals("images/sticker/s2/s2_10.png", EditorActivity.recentStickerList.get(0));
        assertEquals("images/sticker/s2/s2_21.png", EditorActivity.recentStickerList.get(1));
        assertFalse(EditorActivity.recentStickerList.contains("images/sticker/s2/s2_1.png"));
        // The front of the list is also saved under the preference key recentSticker0.
        assertEquals("images/sticker/s2/s2_10.png",
                PreferenceManager.getDefaultSharedPreferences(editor).getString("recentSticker0", null));

        // Group 0 is the recent list, and its position 1 is s2_21, which moves to the front once
        // used. The stickers placed so far number 1 + 20 + 1 + 1 = 23.
        StickerImageView recent = addSticker(editor, 0, 1);
        assertEquals(20, editor.<GridView>findViewById(R.id.editor_sticker_grid_view).getAdapter().getCount());
        assertEquals("images/sticker/s2/s2_21.png", EditorActivity.recentStickerList.get(0));
        assertEquals(23, editor.selectedSticker.size());
        assertTrue(recent.bsticker.getPixel(48, 48) != 0);
    }

    @Test
    public void aStickerIsDraggedScaledTurnedAndDeletedByTouch() throws Exception {
        EditorActivity editor = open(clip(1, false));
        // Two stickers are placed so the test can check that touching one leaves the other
        // inactive.
        StickerImageView first = addSticker(editor, 1, 0);
        StickerImageView sticker = addSticker(editor, 2, 0);
        int w = sticker.getWidth();
        int h = sticker.getHeight();

        ViewGroup area = editor.mainView;
        float x = sticker.getX();
        // Dragging from the sticker's centre must move it by the same 30 pixels.
        float[] p = onScreen(sticker, w / 2f, h / 2f);
        touch(area, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(area, MotionEvent.ACTION_MOVE, p[0] + 30, p[1]);
        touch(area, MotionEvent.ACTION_UP, p[0] + 30, p[1]);
        assertEquals(x + 30, sticker.getX(), 0.5);
        assertFalse(first.isActive());

        // The point just inside the bottom-right corner acts as the handle, and dragging it by
        // (-20, +40) must both scale and turn the sticker.
        p = onScreen(sticker, w - 2, h - 2);
        touch(area, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(area, MotionEvent.ACTION_MOVE, p[0] - 20, p[1] + 40);
        touch(area, MotionEvent.ACTION_UP, p[0] - 20, p[1] + 40);
        assertTrue(sticker.getScale() > 0.5f);
        assertNotEquals(0f, sticker.getRotation(), 1e-3);
        // The sticker turns and scales about its centre, so the handle ends under the finger.
        float[] handle = onScreen(sticker, w - 2, h - 2);
        assertEquals(p[0] - 20, handle[0], 1);
        assertEquals(p[1] + 40, handle[1], 1);

        // A tap on a range row selects its sticker.
        editor.rangeScrollContainerView.getChildAt(0).findViewById(R.id.item_image_view).performClick();
        assertTrue(first.isActive());
        assertFalse(sticker.isActive());
        assertTrue(editor.rangeScrollContainerView.getChildAt(0).isSelected());

        // A tap just inside the top-left corner deletes the sticker. It removes the sticker from
        // the view, from selectedSticker and from its range row, leaving only the first sticker.
        p = onScreen(sticker, 2, 2);
        touch(area, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(area, MotionEvent.ACTION_UP, p[0], p[1]);
        assertEquals(null, sticker.getParent());
        assertEquals(1, editor.selectedSticker.size());
        assertEquals(1, editor.rangeScrollContainerView.getChildCount());
    }

    @Test
    public void aStickerShowsOnlyInsideItsRangeWhileTheVideoPlays() throws Exception {
        EditorActivity editor = open(clip(2, false));
        StickerImageView sticker = addSticker(editor, 1, 0);
        // The range 50 to 100 covers the second half of the 2 s clip, 1000–2000 ms.
        rangeBar(editor, 0).setValue(50, 100);

        // About 250 ms in, playback is before the range and the sticker is hidden. Another 1000 ms
        // of looper time plus a tick carries playback past 1000 ms, where the sticker shows.
        tick();
        assertEquals(View.INVISIBLE, sticker.getVisibility());
        Clips.idle(1000);
        tick();
        assertEquals(View.VISIBLE, sticker.getVisibility());

        // Dragging the left thumb from the middle to a quarter pauses and seeks to the new start.
        RangeSeekBar bar = rangeBar(editor, 0);
        // Touches are made at the bar's vertical middle. The 15–30 window around a quarter allows
        // for the bar's padding at each end.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, bar.getHeight() / 2f);
        Clips.idle(20);
        float start = bar.getCurrentRange()[0];
        assertTrue(start > 15 && start < 30);
        assertFalse(player(editor).isPlaying());
        // With start at 25, for instance, the expected position is 2000 × 25 / 100 = 500 ms,
        // within 20 ms.
        assertEquals(2000 * start / 100, player(editor).getCurrentPosition(), 20);
    }

    @Test
    public void playPauseResetAndAddFromTheVideoAndTheRangeMenu() throws Exception {
        EditorActivity editor = open(clip(2, false));
        MediaPlayer player = player(editor);

        // A click on the video pauses it and shows the play button, and the play button resumes
        // it.
        editor.findViewById(R.id.editor_front_video_texture_view).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_play).getVisibility());
        editor.findViewById(R.id.button_play).performClick();
        assertTrue(player.isPlaying());

        // Adding a sticker opens the range menu, whose own pause, play and reset buttons are
        // checked next. Reset is expected to seek to 0 and keep playing.
        addSticker(editor, 1, 0);
        editor.findViewById(R.id.button_item_pause).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_item_play).getVisibility());
        editor.findViewById(R.id.button_item_play).performClick();
        assertTrue(player.isPlaying());
        Clips.idle(500);
        editor.findViewById(R.id.button_item_reset).performClick();
        Clips.idle(20);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition(), 20);

        editor.findViewById(R.id.button_item_add).performClick();
        assertEquals(View.VISIBLE, editor.mainMenuView.getVisibility());
        assertEquals(View.INVISIBLE, editor.rangeMenuView.getVisibility());
    }

    @Test
    public void backClosesTheSaveMaskTheShareViewTheRangeMenuThenAsks() throws Exception {
        EditorActivity editor = open(clip(1, false));
        addSticker(editor, 1, 0);
        // Each back press closes one layer in a fixed order: the save mask, then the share view,
        // then the range menu. Only after that does it ask before leaving.
        View mask = editor.findViewById(R.id.editor_save_mask_view);
        View share = editor.findViewById(R.id.editor_share_view);
        mask.setVisibility(View.VISIBLE);
        share.setVisibility(View.VISIBLE);

        editor.onBackPressed();
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, editor.rangeMenuView.getVisibility());
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, editor.rangeMenuView.getVisibility());
        assertEquals(View.VISIBLE, editor.mainMenuView.getVisibility());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // Confirming the exit dialog must finish the activity.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Clips.idle(20);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void resumingStartsTheAnalyticsSessionAndTheRatingPromptOnce() throws Exception {
        // AdManager.isActive is static, so it is cleared first to show that this open sets it. The
        // stored launch count of 2 in the apprater preferences makes the rating prompt show on
        // this launch.
        AdManager.isActive = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 2).commit();
        EditorActivity editor = open(clip(1, false));

        assertTrue(AdManager.isActive);
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith("onStartSession")));
        android.app.Dialog prompt = ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // After the prompt is dismissed, a pause and resume must not raise a new dialog, so the
        // latest dialog is still the dismissed prompt.
        prompt.dismiss();
        editor.onPause();
        editor.onResume();
        assertEquals(prompt, ShadowAlertDialog.getLatestDialog());
    }
}
