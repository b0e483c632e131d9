// Stand-in for the maker's native media engine (libzenffmpeg, libmediaapi) under Robolectric:
// MediaApi's native methods, done with FFmpeg through JavaCV (com.prirovik.host.Ffmpeg).
// Left out, since their names and arguments don't make plain what they do: openOutputVideo,
// writeFrame and releaseRecorder (frame bytes of no stated size or layout), fullFrameExtractor,
// gifReEncode and videoAdjusting.
package com.brilano.video.medialib;

import android.graphics.BitmapFactory;

import com.prirovik.host.Ffmpeg;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaApi.class)
public class ShadowMediaApi {
    @RealObject
    private MediaApi realApi;
    private volatile boolean terminated;

    @Implementation
    protected int getMediaInfo(MediaInfo mediaInfo, String videoFile) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(videoFile)) {
            // A file without a picture (a sound file) keeps width, height, rotation and fps at 0.
            if (grabber.hasVideo()) {
                mediaInfo.width = grabber.getImageWidth();
                mediaInfo.height = grabber.getImageHeight();
                mediaInfo.rotate = Ffmpeg.rotation(grabber);
                mediaInfo.fps = (int) Math.round(Ffmpeg.frameRate(grabber));
            }
            mediaInfo.hasAudio = grabber.hasAudio();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int getAudioInfo(MediaInfo mediaInfo, String audioFile) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(audioFile)) {
            mediaInfo.hasAudio = grabber.hasAudio();
            return mediaInfo.hasAudio ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected double getMediaDuration(String videoFileName) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(videoFileName)) {
            return grabber.getLengthInTime() / 1e6;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int getVideoThumb(MediaApi api, String videoFile) {
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(videoFile)) {
            Frame frame = grabber.grabImage();
            if (frame == null) {
                return -1;
            }
            api.saveFrameToPath(Ffmpeg.bitmap(frame), Ffmpeg.rotation(grabber));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A frame every step seconds, from 0 on, each handed over with its number and the count.
     */
    @Implementation
    protected int extractVideoFrame(MediaApi api, String videoFile, double step) {
        if (step <= 0) {
            return -1;
        }
        try (FFmpegFrameGrabber grabber = Ffmpeg.open(videoFile)) {
            double length = grabber.getLengthInTime() / 1e6;
            int count = (int) Math.ceil(length / step);
            int rotation = Ffmpeg.rotation(grabber);
            int index = 0;
            Frame frame;
            while (index < count && (frame = grabber.grabImage()) != null) {
                if (frame.timestamp / 1e6 >= index * step - 1e-3) {
                    api.saveFrameToPath(Ffmpeg.bitmap(frame), index++, count, rotation);
                }
            }
            return index > 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int mergeVideoEx(String videoFileName, String audioFileName, String destFileName, int strategy,
                               double startTime) {
        return merge(videoFileName, audioFileName, destFileName, strategy, startTime).run();
    }

    private static Ffmpeg.Job merge(String video, String audio, String dest, int strategy, double startTime) {
        Ffmpeg.Job job = job(video, dest);
        job.audioSource = audio;
        job.audioStart = startTime;
        job.loopAudio = strategy == MediaApi.MERGE_STRATEGY_AUDIO_CIRCULATION;
        return job;
    }

    @Implementation
    protected int mergeVideo(final MediaApi api, String videoFileName, String audioFileName, String destFileName) {
        final double total = getMediaDuration(videoFileName);
        Ffmpeg.Job job = merge(videoFileName, audioFileName, destFileName,
                MediaApi.MERGE_STRATEGY_AUDIO_CIRCULATION, 0);
        job.progress = done -> api.onMergeProgress(done * total, total);
        int ret = job.run();
        if (ret >= 0) {
            api.mergeSuccess();
        }
        return ret;
    }

    @Implementation
    protected int processVideo(MediaApi api, String videoFile, String destFile, String watermarkFile) {
        Ffmpeg.Job job = job(videoFile, destFile);
        job.watermark = BitmapFactory.decodeFile(watermarkFile);
        if (job.watermark == null) {
            return -1;
        }
        return job.run();
    }

    @Implementation
    protected int transcode(MediaApi api, String videoFile, String destFile) {
        terminated = false;
        Ffmpeg.Job job = job(videoFile, destFile);
        job.cancelled = () -> terminated;
        int ret = job.run();
        if (ret >= 0) {
            api.transcodeSucess();
        }
        return ret;
    }

    @Implementation
    protected void terminationTranscode(MediaApi api) {
        terminated = true;
    }

    @Implementation
    protected int splitMedia(final MediaApi api, String inVideoFile, String outVideoFile, double spos, double epos) {
        Ffmpeg.Job job = job(inVideoFile, outVideoFile);
        job.start = spos;
        job.end = epos;
        job.progress = api::splitProgressCallback;
        return job.run();
    }

    @Implementation
    protected int videoSpeedy(String srcfile, String destfile, double mult) {
        Ffmpeg.Job job = job(srcfile, destfile);
        job.speed = mult;
        return mult > 0 ? job.run() : -1;
    }

    @Implementation
    protected int videoSpliteEx(String srcfile, String destfile, double start, double duration, int speedX) {
        Ffmpeg.Job job = job(srcfile, destfile);
        job.start = start;
        job.end = start + duration;
        job.speed = speedX;
        return speedX > 0 ? job.run() : -1;
    }

    /**
     * The picture is scaled by scale when it is positive.
     */
    @Implementation
    protected int toMP4(String srcFile, String destFile, double scale) {
        Ffmpeg.Job job = job(srcFile, destFile);
        job.scale = scale;
        return job.run();
    }

    static Ffmpeg.Job job(String source, String dest) {
        Ffmpeg.Job job = new Ffmpeg.Job();
        job.source = source;
        job.dest = dest;
        return job;
    }
}
