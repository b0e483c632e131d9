package com.brilano.video.medialib;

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
                // Temporary files already written stay on disk.
                if (ret < 0) {
                    return ret;
                }
            }
        }

        // 2. glue assistant audios
        return glue(target, mp4s);
    }

    /**
     * Glue the assistant audios into the target file.
     *
     */
    public native int glue(String target, String[] assistantAudios);
}
