/*
 * Wraps a native media library for merging audio into video, transcoding with a watermark,
 * splitting, changing speed, extracting frames and thumbnails, and reading media info. Many native
 * calls receive this object, and public methods such as mergeSuccess, onMergeProgress,
 * saveFrameToPath and splitProgressCallback forward events to optional listeners held in fields,
 * doing nothing when the listener is null. The general MediaOperationCallback comes from the
 * constructor, the others from setters or, for frame extraction, from the call that starts it.
 * Thumbnail saving shares state across calls: the thumb name set by getVideoThumb and a running
 * image index.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaApi {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    private static final String TAG = "MediaApi";
    /**
     * Strategy codes for mergeVideoEx; the shorter merge helpers default to the audio circulation
     * strategy.
     */
    public static final int MERGE_STRATEGY_ADJUST = 0;
    public static final int MERGE_STRATEGY_AUDIO_CIRCULATION = 1;

    /**
     * Numbers frames saved without a thumb name, 0.jpg, 1.jpg and onward, for the life of this
     * object.
     */
    private int imageIndex = 0;
    private MergeCallback mergeCallback;
    private SplitProgressCallback splitProgressCallback;
    private ExtractFrameCallback extractFrameCallback;
    MediaOperationCallback mCallback;
    private OnFrameSavedListener onFrameSavedListener;

    /**
     * Set by getVideoThumb and kept afterwards, so later saves reuse that path until another
     * thumbnail call changes it.
     */
    private String mThumbName;
    /**
     * Where numbered frames go: the temporary folder, which Android sets to the app's cache.
     */
    private String destDir = System.getProperty("java.io.tmpdir");

    /**
     * Write one frame to the output video.
     *
     * @param frame
     * @param size
     */

    public native void writeFrame(byte frame[], int size);

    /**
     * end write frame, release resources
     */
    public native void releaseRecorder();

    /**
     * open video frame for writing
     */
    public native int openOutputVideo(String fileName);

    public void mergeSuccess() {
        if (mCallback != null) {
            mCallback.mergeSuccess();
        }
    }

    public void transcodeSucess() {
        Log.d(TAG, "transcode video file success");
        if (mCallback != null) {
            mCallback.transcodeSuccess();
        }
    }

    public void onMergeProgress(double current, double total) {
        if (mergeCallback != null) {
            mergeCallback.onMergeProgress(current, total);
        }
    }

    /**
     * Saves one frame as JPEG, rotated and possibly replaced by the listener, then reports the
     * path through getVideoThumbSuccess.
     */
    public void saveFrameToPath(Bitmap decodeBitmap, int rotate) {

        final int BUFFER_SIZE = 8 * 1024;
        Bitmap rotatedBitmap;
        String path;
        Log.d(TAG, "thumb rotate angle:" + rotate);
        // A null or empty name falls back to a numbered file in destDir, e.g. the third such save
        // writes destDir/2.jpg.
        if (TextUtils.isEmpty(mThumbName)) {
            path = destDir + "/" + (imageIndex++) + ".jpg";
        } else {
            path = mThumbName;
        }
        // Whole turns are skipped, so 0, 360 and -720 keep the bitmap while 90 or -90 rotate it.
        if (rotate % 360 != 0) {
            rotatedBitmap = createRotatedBitmap(decodeBitmap, rotate);
        } else {
            rotatedBitmap = decodeBitmap;
        }

        if (onFrameSavedListener != null) {
            // The listener's return value is what gets written, so it may replace the bitmap.
            rotatedBitmap = onFrameSavedListener.onFrameSaved(path, rotatedBitmap);
        }

        BufferedOutputStream os = null;
        try {
            File file = new File(path);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            os = new BufferedOutputStream(fos, BUFFER_SIZE);
            // compress reports failure by returning false, so this check sends a failed encode
            // down the same error path as an IO failure.
            if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                throw new IOException("JPEG not written to " + path);
            }
            os.flush();
        } catch (Exception e) {
            // Write failures are printed and passed to crash, not thrown, and report no success.
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.crash(e);
            }
            return;
        } finally {
            // Closing the buffered stream also closes the file stream beneath it; the finally
            // block runs on the early return too.
            closeSilently(os);
        }
        // Reached only when the file was written without an exception.
        if (mCallback != null) {
            mCallback.getVideoThumbSuccess(path);
        }
    }

    /**
     * Hands the frame straight to the extraction callback without writing any file.
     */
    public void saveFrameToPath(Bitmap decodeBitmap, int frameIndex, int frameCounts, int rotate) {

        if (extractFrameCallback != null) {
            extractFrameCallback.onExtractedFrame(decodeBitmap, frameIndex, frameCounts, rotate);
        }

    }

    public void splitProgressCallback(double offset) {
        if (splitProgressCallback != null) {
            splitProgressCallback.onSplit(offset);
        }
    }

    protected Bitmap createRotatedBitmap(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // Returns a new bitmap filtered while rotating; for 90 or 270 degrees its width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void merge(String videoFile, String audioFile, String destFile) {

        // Either file missing is an error, and nothing is merged.
        if (!new File(videoFile).exists() || !new File(audioFile).exists()) {
            if (mCallback != null) {
                mCallback.mergeError();
            }
            return;
        }

        // A negative code reports mergeError; this method itself never sends a success callback.
        int ret = mergeVideo(this, videoFile, audioFile, destFile);
        if (ret < 0) {
            if (mCallback != null) {
                mCallback.mergeError();
            }
        }

    }

    public int mergeVideo(String videoFileName, String audioFileName, String destFileName) {
        // Defaults to the audio circulation strategy and a start time of 0.
        return mergeVideoEx(videoFileName, audioFileName, destFileName, MERGE_STRATEGY_AUDIO_CIRCULATION, 0);
    }

    public int mergeVideoEx(String videoFileName, String audioFileName, String destFileName, int strategy) {
        return mergeVideoEx(videoFileName, audioFileName, destFileName, strategy, 0);
    }

    public native int mergeVideoEx(String videoFileName, String audioFileName, String destFileName, int strategy, double startTime);

    public native double getMediaDuration(String videoFileName);

    private native int mergeVideo(MediaApi api, String videoFileName, String audioFileName, String destFileName);

    public void getVideoThumb(String videoFile, String thumbName) {
        mThumbName = thumbName;
        // Passes this object to native code; a negative code reports getVideoThumbError.
        int ret = getVideoThumb(this, videoFile);
        if (ret < 0) {

            if (mCallback != null) {
                mCallback.getVideoThumbError();
            }

        }

    }

    private native int getVideoThumb(MediaApi api, String videoFile);

    public boolean transCodeWatermarkSync(String videoFile, String destFile, String watermark) {
        // Only exactly 0 counts as success here, while transcodeWatermark treats every
        // non-negative code as success.
        return processVideo(this, videoFile, destFile, watermark) == 0;
    }

    public void transcodeWatermark(String videoFile, String destFile, String watermark) {

        int ret = processVideo(this, videoFile, destFile, watermark);
        if (ret < 0) {
            Log.d(TAG, "transcode for wartermark error");
            if (mCallback != null) {
                mCallback.transcodeError();
            }
        } else {
            if (mCallback != null) {
                mCallback.transcodeSuccess();
            }
        }
    }

    private native int processVideo(MediaApi api, String videoFile, String destFile, String watermarkFile);

    public int transCodeFile(String videoFile, String destFile) {
        return transcode(this, videoFile, destFile);
    }

    private native int transcode(MediaApi api, String videoFile, String destFile);

    public void terminationTranscode() {
        terminationTranscode(this);
    }

    private native void terminationTranscode(MediaApi api);

    public MediaInfo getMediaInfo(String videoFile) {
        MediaInfo mediaInfo = new MediaInfo();
        // Suffix checks are case sensitive and ignore the dot, so clip.mp4 gets MP4 while clip.MP4
        // gets NONE.
        if (videoFile.endsWith("mp4")) {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.MP4);
        } else if (videoFile.endsWith("avi")) {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.AVI);
        } else if (videoFile.endsWith("mkv")) {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.MKV);
        } else if (videoFile.endsWith("flv")) {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.FLV);
        } else if (videoFile.endsWith("3gp")) {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.THREEGP);
        } else {
            mediaInfo.setVideoFormat(MediaInfo.VideoFormat.NONE);
        }
        int ret = getMediaInfo(mediaInfo, videoFile);
        // Any negative native code discards the partly filled object and returns null, which
        // callers must check.
        if (ret < 0) {
            mediaInfo = null;
        }

        return mediaInfo;
    }

    private native int getMediaInfo(MediaInfo mediaInfo, String videoFile);

    public MediaInfo getAudioInfo(String audioFile) {
        MediaInfo mediaInfo = new MediaInfo();
        int ret = getAudioInfo(mediaInfo, audioFile);
        // Same null-on-failure rule as getMediaInfo, but no format is set first.
        if (ret < 0) {
            mediaInfo = null;
        }

        return mediaInfo;
    }

    private native int getAudioInfo(MediaInfo mediaInfo, String audioFile);

    public void extractVideoStep(String videoFile, double step, ExtractFrameCallback extractFrameCallback) {
        // The callback stays stored after extraction, so later saveFrameToPath calls with frame
        // counts still go to it.
        this.extractFrameCallback = extractFrameCallback;
        extractVideoFrame(this, videoFile, step);
    }

    private native int extractVideoFrame(MediaApi api, String videoFile, double step);

    private native int splitMedia(MediaApi api, String inVideoFile, String outVideoFile, double spos, double epos);

    public native int videoSpeedy(String srcfile, String destfile, double mult);

    public native int videoSpliteEx(String srcfile, String destfile, double start, double duration, int speedX);

    public native int fullFrameExtractor(String srcfile, String destfile);

    public native int gifReEncode(String srcfile, String destfile);

    public native int videoAdjusting(String srcfile, String destfile, int adjust, int plus);

    public int splitVideo(String inVideoFile, String outVideoFile, double spos, double epos) {
        return splitMedia(this, inVideoFile, outVideoFile, spos, epos);
    }

    public native int toMP4(String srcFile, String destFile, double scale);

    public int toMP4(String srcFile, String destFile) {
        return toMP4(srcFile, destFile, -1);
    }

    /**
     * Catches any Throwable from close and prints it, so a failing close is never thrown to the
     * caller.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public MediaApi() {
    }

    public MediaApi(MediaOperationCallback callback) {
        mCallback = callback;
    }

    public void setMergeCallback(MergeCallback mergeCallback) {
        this.mergeCallback = mergeCallback;
    }

    public void setSplitProgressCallback(SplitProgressCallback splitProgressCallback) {
        this.splitProgressCallback = splitProgressCallback;
    }

    /**
     * Receives results of merge, thumbnail and transcode operations; crash gets exceptions caught
     * while writing a frame file.
     */
    public interface MediaOperationCallback {
        void mergeSuccess();

        void mergeError();

        void getVideoThumbSuccess(String videoThumb);

        void getVideoThumbError();

        void transcodeSuccess();

        void transcodeError();

        void crash(Exception e);
    }

    public interface ExtractFrameListener {
        void extractSuccess();

        void extractError();
    }

    public void setOnFrameSavedListener(OnFrameSavedListener onFrameSavedListener) {
        this.onFrameSavedListener = onFrameSavedListener;
    }

    public interface MergeCallback {
        void onMergeProgress(double current, double total);
    }

    public interface SplitProgressCallback {
        void onSplit(double current);
    }

    public interface ExtractFrameCallback {
        void onExtractedFrame(Bitmap bitmap, int frameIndex, int frameCounts, int rotate);
    }

    /**
     * Lets the caller edit or replace the bitmap before it is saved at the given path.
     */
    public interface OnFrameSavedListener {
        Bitmap onFrameSaved(String path, Bitmap decodeBitmap);
    }

}
