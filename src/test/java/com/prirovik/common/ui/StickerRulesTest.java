/*
 * Checks two widgets on their own in a bare Robolectric activity. One is RangeSeekBar, with its
 * thumb dragging, clamping and listener callbacks. The other is StickerGridAdapter, with its item
 * counts and the images its cells load for each group.
 */
package com.prirovik.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prirovik.video.emoji.EditorActivity;
import com.prirovik.video.emoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sends one touch at height 20, the vertical middle of the 40-pixel bar laid out in the first
     * test.
     */
    static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aThumbIsDraggedWithinTheBarAndNeverPastTheOtherOne() {
        RangeSeekBar bar = new RangeSeekBar(activity);
        bar.layout(0, 0, 220, 40);
        List<String> changes = new ArrayList<>();
        bar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            public void onRangeChanged(RangeSeekBar view, float left, float right) {
                changes.add("changed " + left + " " + right);
            }

            public void onRangeChanging(RangeSeekBar view, RangeSeekBar.SeekBar thumb, int leftOrRight, float left,
                                        float right) {
                changes.add(leftOrRight + " " + left + " " + right);
            }
        });
        // Values passed as 60, 20 come back ordered as the range 20 to 60.
        bar.setValue(60, 20);
        assertEquals(20f, bar.getCurrentRange()[0], 0);
        assertEquals(60f, bar.getCurrentRange()[1], 0);

        // The bar runs from x 10 (0) to 210 (100): the left thumb sits at 50, the right at 130.
        touch(bar, MotionEvent.ACTION_DOWN, 50);
        // The left thumb dragged to 200 (value 95) stops at the right thumb's 60. The listener
        // sees thumb 0 while moving and a final changed call on release.
        touch(bar, MotionEvent.ACTION_MOVE, 200);
        touch(bar, MotionEvent.ACTION_UP, 200);
        assertEquals(60f, bar.getCurrentRange()[0], 0);
        assertEquals("0 60.0 60.0", changes.get(0));
        assertEquals("changed 60.0 60.0", changes.get(changes.size() - 1));

        // Both thumbs now sit at 130, and the touch at 140 is expected to take the right thumb
        // (1). That thumb clamps at 100 past the bar's end, and at the left thumb's 60 when
        // dragged below it.
        touch(bar, MotionEvent.ACTION_DOWN, 140);
        touch(bar, MotionEvent.ACTION_MOVE, 300);
        assertEquals(100f, bar.getCurrentRange()[1], 0);
        touch(bar, MotionEvent.ACTION_MOVE, -50);
        assertEquals(60f, bar.getCurrentRange()[1], 0);
        assertTrue(changes.contains("1 60.0 100.0"));
    }

    @Test
    public void theGridOpensEachGroupsOwnFilesAndTheRecentOnesByTheirPath() {
        // recentStickerList is static and the editor tests also fill it, so it is reset to one
        // known entry before counting.
        EditorActivity.recentStickerList.clear();
        EditorActivity.recentStickerList.add("images/sticker/s3/s3_1.png");
        // Group 1 holds 60 stickers and group 5 holds 30, while group 0 lists the recent paths,
        // here just the one added.
        assertEquals(60, new StickerGridAdapter(activity, 1).getCount());
        assertEquals(30, new StickerGridAdapter(activity, 5).getCount());
        assertEquals(1, new StickerGridAdapter(activity, 0).getCount());

        Bitmap square = sticker(new StickerGridAdapter(activity, 2), 0);
        Bitmap triangle = sticker(new StickerGridAdapter(activity, 0), 0);
        // s2_1 is a square, s3_1 a triangle: only the square fills the corners.
        assertTrue(square.getPixel(10, 10) != 0);
        assertEquals(0, triangle.getPixel(10, 10));
        assertTrue(triangle.getPixel(48, 60) != 0);
        assertTrue(sticker(new StickerGridAdapter(activity, 4), 29) != null);
    }

    /**
     * Builds a fresh cell with no recycled view or parent and reads the bitmap out of its image
     * view.
     */
    static Bitmap sticker(StickerGridAdapter adapter, int position) {
        View cell = adapter.getView(position, null, null);
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.item_image_view)).getDrawable()).getBitmap();
    }
}
