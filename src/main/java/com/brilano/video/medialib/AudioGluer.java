package com.brilano.video.medialib;

import java.io.File;

/**
 * @brief The audio gluer to join the audio to or append the audio.
 */
public class AudioGluer {
    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * Convert each assistant audio that has an audio stream to a temporary m4a file,
     * then join them together into the target audio file.
     *
     */
    public int convertAndGlue(String target, String[] assistantAudios) {
        MediaApi api = new MediaApi();
        // Entries keep the input order, and each one is the file actually glued.
        String[] mp4s = new String[assistantAudios.length];

        // 1. convert assistant audios
        for (int a = 0; a < assistantAudios.length; ++a) {
            MediaInfo info = api.getMediaInfo(assistantAudios[a]);
            // An unreadable input ends the join with -1.
            if (info == null) {
                deleteTemporaries(mp4s, assistantAudios);
                return -1;
            }
            if (!info.hasAudio()) {
                // An input with no audio stream goes to glue unconverted.
                mp4s[a] = assistantAudios[a];
            } else {
                // The temporary output sits beside the source, e.g. "a.mp3" becomes
                // "a.mp3.glue.tmp.m4a".
                mp4s[a] = assistantAudios[a] + ".glue.tmp.m4a";
                Mp4Convertor mp4Convertor = new Mp4Convertor();
                int ret = mp4Convertor.convert(assistantAudios[a], mp4s[a]);
                // The first failed conversion aborts the join and returns its negative code.
                if (ret < 0) {
                    deleteTemporaries(mp4s, assistantAudios);
                    return ret;
                }
            }
        }

        // 2. glue assistant audios, then delete the temporary files
        int ret = glue(target, mp4s);
        deleteTemporaries(mp4s, assistantAudios);
        return ret;
    }

    private static void deleteTemporaries(String[] mp4s, String[] assistantAudios) {
        for (int a = 0; a < mp4s.length; ++a) {
            if (mp4s[a] != null && !mp4s[a].equals(assistantAudios[a])) {
                new File(mp4s[a]).delete();
            }
        }
    }

    /**
     * Glue the assistant audios into the target file.
     *
     */
    public native int glue(String target, String[] assistantAudios);
}
