/*
 * Checks the size arithmetic of MediaUtils and its bitmap turning, scaling and even-size alignment
 * on tiny in-memory bitmaps, plus the failure result of saveBitmap.
 */
package com.brilano.video.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void measureSizeTurnsTheEdgesThenFitsTheTighterLimit() {
        // 1920×1080 turned 90° becomes 1080×1920, and the scale min(720/1080, 720/1920) = 0.375
        // gives 405×720.
        MediaUtils.AdjustImageResult both = MediaUtils.measureSize(1920, 1080, 90, 720, 720);
        assertEquals(405, both.width);
        assertEquals(720, both.height);
        assertEquals(0.375f, both.scaleX, 1e-4);

        // A limit of -1 is ignored, so only the width limit applies: 40/100 = 0.4 gives 40×20.
        MediaUtils.AdjustImageResult width = MediaUtils.measureSize(100, 50, 180, 40, -1);
        assertEquals(40, width.width);
        assertEquals(20, width.height);

        MediaUtils.AdjustImageResult none = MediaUtils.measureSize(100, 50, 270, -1, -1);
        assertEquals(50, none.width);
        assertEquals(100, none.height);
        assertEquals(1f, none.scaleY, 0);
    }

    @Test
    public void adjustImageTurnsClockwiseScalesAndAlignsToEvenSizes() {
        Bitmap small = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // A bitmap already inside the limits with no turn comes back as the same object, not
        // upscaled.
        assertSame(small, MediaUtils.adjustImage(small, 0, 10, 10));

        small.eraseColor(Color.BLUE);
        small.setPixel(0, 0, Color.RED);
        // A clockwise quarter turn sends the top-left pixel of the 4×2 bitmap to the top-right of
        // the 2×4 result.
        Bitmap turned = MediaUtils.adjustImage(small, 90, -1, -1);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(1, 0));
        assertEquals(Color.BLUE, turned.getPixel(0, 0));

        Bitmap wide = Bitmap.createBitmap(200, 102, Bitmap.Config.ARGB_8888);
        // 200×102 halved is 100×51. With the extra true argument the odd height is cut down to 50,
        // and an unscaled 5×3 drops to 4×2.
        assertEquals(51, MediaUtils.adjustImage(wide, 0, 100, 100).getHeight());
        Bitmap aligned = MediaUtils.adjustImage(wide, 0, 100, 100, true);
        assertEquals(100, aligned.getWidth());
        assertEquals(50, aligned.getHeight());
        Bitmap odd = MediaUtils.adjustImage(Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888), 0, 10, 10, true);
        assertEquals(4, odd.getWidth());
        assertEquals(2, odd.getHeight());

        assertFalse(MediaUtils.saveBitmap(small, "/no/such/dir/a.png"));
    }
}
