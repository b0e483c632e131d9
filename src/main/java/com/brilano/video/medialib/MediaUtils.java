/*
 * Resizes and rotates bitmaps to fit within edge limits, saves them as PNG, and re-encodes a video
 * clip frame by frame. measureSize computes the output size and a uniform scale, and adjustImage
 * feeds these into a rotate-translate-scale matrix. In splitVideo, the extractor callbacks share a
 * SplitContext holding the lazily created encoder, the recorded error and the last reported
 * progress. Once extraction returns, the temporary video is either renamed to the destination or
 * merged with the source audio and then deleted.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import com.prirovik.canvasencoder.CanvasEncoder;
import com.prirovik.canvasencoder.FastCanvasEncoder;
import com.prirovik.canvasencoder.SlowCanvasEncoder;
import com.brilano.video.medialib.MediaApi.SplitProgressCallback;

import java.io.File;
import java.io.FileOutputStream;

public class MediaUtils {
    private MediaUtils() {
    }

    /**
     * 根据maxWidth 、maxHeight 和 要旋转的角度 来获得图片的实际宽度的高度
     *
     * @param width    图片宽度
     * @param height   图片高度
     * @param angle     需要旋转的角度
     * @param maxWidth  图片允许的最大宽度
     * @param maxHeight 图片允许的最大高度
     * @return 返回需要的边长
     */
    public static AdjustImageResult measureSize(int width, int height, int angle, int maxWidth, int maxHeight) {
        AdjustImageResult result = new AdjustImageResult();
        int w, h;
        float scaleX = 1, scaleY = 1;

        // Any angle that is not a multiple of 180 swaps the edges, so the limits apply to the
        // rotated image rather than the source.
        if (angle % 180 != 0) {
            w = height;
            h = width;
        } else {
            w = width;
            h = height;
        }

        float ww = w, hh = h;
        // With both limits set, the smaller ratio wins, so the image fits inside the box with its
        // aspect kept. For example, 1920x1080 at 90 degrees into 640x640 gives w=1080 and h=1920,
        // scaleX≈0.593 and scaleY≈0.333, so hh=640, ww=(int)(1080*0.333)=360, and both scales
        // become 0.333.
        if (maxWidth > 0 && maxHeight > 0) {
            scaleX = maxWidth / (float) w;
            scaleY = maxHeight / (float) h;
            if (scaleX < scaleY) {
                ww = maxWidth;
                hh = (int) (h * (maxWidth / (float) w));
                scaleY = scaleX;
            } else {
                hh = maxHeight;
                ww = (int) (w * (maxHeight / (float) h));
                scaleX = scaleY;
            }
        } else if (maxWidth > 0) {
            ww = maxWidth;
            hh = (((int) ww) * h) / w;
            scaleX = scaleY = ww / (float) w;
        } else if (maxHeight > 0) {
            hh = maxHeight;
            ww = (((int) hh) * w) / h;
            scaleY = scaleX = hh / (float) h;
        }

        result.width = (int) ww;
        result.height = (int) hh;
        result.scaleX = scaleX;
        result.scaleY = scaleY;
        return result;
    }

    /**
     * Output edges and scale from measureSize. On return, scaleX and scaleY are always equal.
     */
    public static class AdjustImageResult {
        int width, height;
        float scaleX, scaleY;
    }

    public static Bitmap adjustImage(Bitmap bitmap, int angle, int maxWidth, int maxHeight) {
        return adjustImage(bitmap, angle, maxWidth, maxHeight, false);
    }

    /**
     * 压缩图片到指定大小范围以内
     *
     * @param bitmap    图片
     * @param angle     根据角度旋转
     * @param maxWidth  图片允许的最大宽度
     * @param maxHeight 图片允许的最大高度
     * @param align     宽高是否对齐为偶数
     * @return 返回一个新的图片
     */
    public static Bitmap adjustImage(Bitmap bitmap, int angle, int maxWidth, int maxHeight, boolean align) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The same instance is returned, not a copy, so the caller must not recycle the source and
        // the result as separate bitmaps. Only align with an odd edge crops its last row or column.
        if (width <= maxWidth && height <= maxHeight && angle == 0) {
            if (align && (width % 2 != 0 || height % 2 != 0)) {
                return Bitmap.createBitmap(bitmap, 0, 0, width / 2 * 2, height / 2 * 2);
            }
            return bitmap;
        }

        // Reached when some edge exceeds its limit or a rotation is needed.
        AdjustImageResult result = measureSize(width, height, angle, maxWidth, maxHeight);

        // Dropping a pixel to reach even edges leaves the measured scale unchanged, so the drawn
        // image overhangs the target by under a pixel and that strip is clipped.
        if (align) {
            if (result.height % 2 != 0) {
                result.height--;
            }
            if (result.width % 2 != 0) {
                result.width--;
            }
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Bitmap target = Bitmap.createBitmap(result.width, result.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Rotation about the origin moves the image into negative coordinates, and the translate
        // shifts it back to start at (0,0). At 90 degrees a width x height source spans x in
        // [-height, 0], hence the shift by height. Other angles get no shift. Scaling comes last,
        // so it acts on the rotated, upright image.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (angle == 90) {
            matrix.postTranslate(height, 0);
        } else if (angle == 180) {
            matrix.postTranslate(width, height);
        } else if (angle == 270) {
            matrix.postTranslate(0, width);
        }
        matrix.postScale(result.scaleX, result.scaleY);

        canvas.drawBitmap(bitmap, matrix, paint);

        return target;
    }

    /**
     * Writes the bitmap as PNG. Returns false if the file cannot be opened, compress reports
     * failure or throws, or close fails. The stream is still closed after an exception inside
     * compress.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        boolean result = true;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 将视频文件转为图片来合成mp4
     *
     * @param srcVideo        视频源x
     * @param destPath        目标视频文件路径
     * @param videoStart      开始位置
     * @param videoDuration   需要裁减的时长
     * @param maxEdge         最长的边长
     */
    public static void splitVideo(
            String srcVideo,
            final String destPath,
            double videoStart,
            double videoDuration,
            final int maxEdge) {
        splitVideo(srcVideo, destPath, videoStart, videoDuration, maxEdge, false, null);
    }

    /**
     * 将视频文件转为图片来合成mp4
     *
     * @param srcVideo   视频源x
     * @param destPath   目标视频文件路径
     * @param videoStart 开始的位置
     * @param videoDuration   持续的时常
     * @param maxEdge    最长的边长
     * @param onlyVideo  是否只转视频文件
     * @param callback   监听事件
     */
    public static void splitVideo(
            String srcVideo,
            final String destPath,
            double videoStart,
            double videoDuration,
            final int maxEdge,
            boolean onlyVideo,
            final SplitProgressCallback callback) {
        // Frames are encoded into this sibling file first. It becomes destPath only after
        // extraction and the optional audio merge.
        final String videoDestPath = destPath + ".tmp.mp4"; //临时生成视频文件地址
        final SplitContext ctx = new SplitContext();
        final Paint paint = new Paint();
        FrameExtractor extractor = new FrameExtractor(srcVideo);
        extractor.setCallback(new FrameExtractor.OnFrameExtractingCallback() {
            @Override
            public void onFrameExtracting(long count, Bitmap image, long playTime, long timeBase, int angle, long totalTime) {
                // Once an error is recorded, every later frame is skipped.
                if (ctx.error != null)
                    return;

                // Progress is reported only when it advances by more than 0.01 of totalTime. When
                // onlyVideo is false, it is scaled by 0.95, so the frame stage reports at most
                // 0.95.
                if (callback != null) {
                    double progress = playTime / ((double) totalTime);
                    if (progress - ctx.lastProgress > 0.01) { //1%
                        ctx.lastProgress = progress;
                        callback.onSplit(onlyVideo ? progress : (progress * 0.95));
                    }
                }

                try {
                    Bitmap processedImage = MediaUtils.adjustImage(image, angle, maxEdge, maxEdge, true);
                    // The encoder is created on the first frame because its size comes from the
                    // first processed frame. Fast mode uses 12 fps and a bitrate of
                    // width*height*4, so 360x640 gives 921600. Otherwise SlowCanvasEncoder gets 30
                    // fps and a bitrate of 0.
                    if (ctx.encoder == null) {
                        final int width = processedImage.getWidth();
                        final int height = processedImage.getHeight();
                        if (ctx.supportFastMode()) {
                            final int frameRate = 12;
                            final int bitRate = width * height * 4;
                            ctx.encoder = new FastCanvasEncoder(videoDestPath, width, height, bitRate, frameRate);
                        } else {
                            final int frameRate = 30;
                            final int bitRate = 0;
                            ctx.encoder = new SlowCanvasEncoder(videoDestPath, width, height, bitRate, frameRate);
                        }
                    }

                    Canvas canvas = ctx.encoder.lockCanvas();
                    canvas.drawBitmap(processedImage, 0, 0, paint);
                    ctx.encoder.unlockCanvas(canvas);

                    // Each frame is stamped with the extractor's playTime and timeBase, not a
                    // frame counter.
                    ctx.encoder.writeFrame(playTime, (int) timeBase);
                } catch (Exception e) {
                    ctx.error = e;
                }

            }

            @Override
            public void onFrameExtractingError(Exception e) {
                // The encoder is released on both the error path and the completion path. Only
                // completion finalizes the file with endWrite.
                if (ctx.encoder != null) {
                    ctx.encoder.release();
                }
                ctx.error = e;
            }

            @Override
            public void onFrameExtractingCompleted() {
                if (ctx.encoder == null) {
                    return;
                }
                ctx.encoder.endWrite();
                ctx.encoder.release();
            }
        });
        extractor.extract(videoStart, videoDuration);

        // These checks read what the callbacks recorded during extract.
        if (ctx.encoder == null) {
            throw new RuntimeException("No frame be extracted.");
        }
        if (ctx.error != null) {
            throw new RuntimeException(ctx.error);
        }

        MediaApi api = new MediaApi();

        MediaInfo mediaInfo = api.getMediaInfo(srcVideo);

        // Without audio to keep, the temporary file is simply renamed. Otherwise mergeVideoEx
        // combines it with the source audio, offset by videoStart, and the temporary file is
        // deleted whether or not the merge succeeded.
        if (onlyVideo || !mediaInfo.hasAudio()) {
            File file = new File(videoDestPath);
            if (!file.renameTo(new File(destPath))) {
                throw new RuntimeException("splitVideo renameTo error");
            }
        } else { //合并音频文件
            int ret = new MediaApi().mergeVideoEx(videoDestPath, srcVideo, destPath, MediaApi.MERGE_STRATEGY_ADJUST, videoStart);
            new File(videoDestPath).delete();
            if (ret < 0) {
                throw new RuntimeException("mergeVideoEx error " + ret);
            }
        }
    }

    /**
     * Mutable state shared with the anonymous callback, which can only capture final locals.
     */
    private static class SplitContext {
        CanvasEncoder encoder;
        Exception error;
        double lastProgress = 0;

        /**
         * True on JELLY_BEAN_MR2 (API 18) and above, except where the release string contains
         * 4.4.2.
         */
        boolean supportFastMode() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !Build.VERSION.RELEASE.contains("4.4.2");
        }
    }
}
