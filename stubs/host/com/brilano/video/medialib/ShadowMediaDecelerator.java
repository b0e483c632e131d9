// Stand-in for the maker's native media engine under Robolectric: MediaDecelerator's native plays
// the video slower, each frame lasting addTime times as long, with its sound (slowed alike) when
// audio is 1.
package com.brilano.video.medialib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.prirovik.host.Ffmpeg;

@Implements(MediaDecelerator.class)
public class ShadowMediaDecelerator {

    @Implementation
    protected int decelerate(String source, String target, int addTime, int audio) {
        if (addTime <= 0) {
            return -1;
        }
        Ffmpeg.Job job = ShadowMediaApi.job(source, target);
        job.speed = 1.0 / addTime;
        job.audio = audio == 1;
        return job.run();
    }
}
