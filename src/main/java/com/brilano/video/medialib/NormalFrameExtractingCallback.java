/*
 * Handles frames from MediaApi extraction. Each frame is rotated upright, scaled to the configured
 * limits on a white background, and written as a JPEG named after its index in dir.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class NormalFrameExtractingCallback implements MediaApi.ExtractFrameCallback {
    private File  dir;
    private int maxWidth;
    private int maxHeight;
    private Paint paint;

    /**
     * The parameter order is maxHeight before maxWidth.
     */
    public NormalFrameExtractingCallback(File dir, int maxHeight, int maxWidth) {
        this.dir = dir;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        this.paint = new Paint();
    }

    @Override
    public void onExtractedFrame(Bitmap bitmap, int index, int length, int angle) {
        Log.i("NormalFrameExtractingCb", "onExtractedFrame " + index + " " + length+" "+angle);
        Bitmap realBitmap = createRotateBitmap(bitmap, angle, maxWidth, maxHeight, paint);
        save(realBitmap, index, length);
    }

    /**
     * Unlike MediaUtils.measureSize, when both limits are set the output is exactly maxWidth x
     * maxHeight with separate scales, so the aspect can change. For example, 1920x1080 at 90
     * degrees into 200x300 uses scaleX 200/1080 and scaleY 300/1920. The translate after rotation
     * does the same job as in MediaUtils.adjustImage.
     */
    public static Bitmap createRotateBitmap(Bitmap bitmap, int angle, int maxWidth, int maxHeight, Paint paint) {
        int w, h, bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float scaleX = 1, scaleY = 1;

        if (angle % 180 != 0) {
            w = bitmap.getHeight();
            h = bitmap.getWidth();
        } else {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }

        float ww = w, hh = h;
        if (maxWidth > 0 && maxHeight > 0) {
            ww = maxWidth;
            hh = maxHeight;
            scaleX = ww /w;
            scaleY = hh /h;
        } else if (maxWidth > 0) {
            ww = maxWidth;
            hh = (((int) ww) * h) / w;
            scaleX = scaleY = ww / w;
        } else if (maxHeight > 0) {
            hh = maxHeight;
            ww = (((int) hh) * w) / h;
            scaleY = scaleX = hh / h;
        }

        Bitmap target = Bitmap.createBitmap((int)ww, (int)hh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // An opaque white fill makes any area the image does not cover white in the saved JPEG.
        canvas.drawARGB(255, 255, 255, 255);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (angle == 90) {
            matrix.postTranslate(bh, 0);
        } else if (angle == 180) {
            matrix.postTranslate(bw, bh);
        } else if (angle == 270) {
            matrix.postTranslate(0, bw);
        }
        matrix.postScale(scaleX, scaleY);

        canvas.drawBitmap(bitmap, matrix, paint);
        return target;
    }

    /**
     * Creates dir if needed, then writes index.jpeg at quality 80 through a 10 KB buffer. Failures
     * are printed and swallowed, and the stream is passed to closeSilently in every case.
     */
    private void save(Bitmap bitmap, int index, int length) {
        File file;
        FileOutputStream fos;
        BufferedOutputStream bos = null;
        try {
            dir.mkdirs();
            file = new File(dir, index + ".jpeg");
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos, 1024 * 10);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MediaApi.closeSilently(bos);
        }
    }
}
