// Stand-in for the maker's native media engine under Robolectric: MediaAccelerator's native plays
// the video speedUpRate times as fast, with its sound (sped up alike) when audio is 1.
package com.brilano.video.medialib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.prirovik.host.Ffmpeg;

@Implements(MediaAccelerator.class)
public class ShadowMediaAccelerator {

    @Implementation
    protected int accelerate(String source, String target, int speedUpRate, int audio) {
        if (speedUpRate <= 0) {
            return -1;
        }
        Ffmpeg.Job job = ShadowMediaApi.job(source, target);
        job.speed = speedUpRate;
        job.audio = audio == 1;
        return job.run();
    }
}
