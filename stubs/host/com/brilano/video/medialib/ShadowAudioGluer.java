// Stand-in for the maker's native media engine under Robolectric: AudioGluer.glue joins the
// files' sound one after another into one AAC file, at the first file's rate and channels.
package com.brilano.video.medialib;

import com.prirovik.host.Ffmpeg;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioGluer.class)
public class ShadowAudioGluer {

    @Implementation
    public int glue(String target, String[] assistantAudios) {
        try {
            Ffmpeg.Pcm first = null;
            FFmpegFrameRecorder recorder = null;
            for (String audio : assistantAudios) {
                Ffmpeg.Pcm sound = Ffmpeg.readSound(audio);
                if (sound == null) {
                    continue;
                }
                if (first == null) {
                    first = sound;
                    recorder = Ffmpeg.recorder(target, 0, 0, 0, first);
                }
                sound.as(first.sampleRate, first.channels).record(recorder);
            }
            if (recorder == null) {
                return -1;
            }
            recorder.stop();
            recorder.release();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
