// Stand-in for the device's MediaMetadataRetriever under Robolectric: the size, rotation and
// length of any real video file, and its frames (turned upright), read through FFmpeg.
package com.prirovik.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowFfmpegRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(path)) {
            this.path = path;
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(path)) {
            switch (keyCode) {
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return grabber.hasVideo() ? String.valueOf(grabber.getImageWidth()) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return grabber.hasVideo() ? String.valueOf(grabber.getImageHeight()) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return String.valueOf(Ffmpeg.rotation(grabber));
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(grabber.getLengthInTime() / 1000);
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return grabber.hasVideo() ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                    return grabber.hasAudio() ? "yes" : null;
                default:
                    // Every key not listed here, such as the MIME type or bitrate, gives null,
                    // though the real retriever reports them.
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option is ignored: every variant takes the first frame at or after timeUs, whereas
        // the real retriever picks a sync or closest frame as the option asks.
        return getScaledFrameAtTime(timeUs, option, 0, 0);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, 0, 0);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    /**
     * The first frame at or after timeUs (the last one when past the end), fitted inside
     * dstWidth x dstHeight when those are given.
     */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(path)) {
            Frame frame;
            Bitmap bitmap = null;
            while ((frame = grabber.grabImage()) != null) {
                bitmap = Ffmpeg.bitmap(frame);
                if (frame.timestamp >= timeUs) {
                    break;
                }
            }
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(Ffmpeg.rotation(grabber));
            if (dstWidth > 0 && dstHeight > 0) {
                float scale = Math.min((float) dstWidth / bitmap.getWidth(), (float) dstHeight / bitmap.getHeight());
                matrix.postScale(scale, scale);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
    }
}
