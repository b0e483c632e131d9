// Stand-in for the maker's native media engine under Robolectric: Mp4Convertor.convert writes the
// source's sound as AAC in an MP4 (M4A) file, its first duration seconds (-1: all of it). The only
// output format the callers use is 0.
package com.brilano.video.medialib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.prirovik.host.Ffmpeg;

@Implements(Mp4Convertor.class)
public class ShadowMp4Convertor {

    @Implementation
    public int convert(String srcFileName, String pDestFileName, int outputFormat, double duration) {
        Ffmpeg.Job job = ShadowMediaApi.job(srcFileName, pDestFileName);
        job.video = false;
        job.end = duration;
        return job.run();
    }
}
