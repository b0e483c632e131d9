/*
 * Builds external-storage paths for app media under DCIM/MusicVideo and creates the folders as
 * needed. getVideoDir is the base, and the thumbnail helpers use its recordThumb subfolder.
 */
package com.prirovik.videos.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.prirovik.videos.exception.MediaMountedException;

import java.io.File;
import java.io.IOException;

public class ResourceManager {
    public static final String NOMEDIA = ".nomedia";
    public static final String MUSIC_VIDEO = "MusicVideo";


    /**
     * If the marker already exists, createNewFile returns false without error; an IOException is
     * only printed, so callers never see a failure.
     */
    public static void hideMedia(File path) {
        try {
            new File(path, NOMEDIA).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String getRecordThumbPath() {
        return ResourceManager.getVideoDir("recordThumb").getAbsolutePath();
    }


    /**
     * Example: /a/b/clip.mp4 maps to <DCIM>/MusicVideo/recordThumb/clip.mp4.jpg, since only the
     * file name of path is kept.
     */
    public static String getThumbnailFilepath(String path) {
        String vFolder = getRecordThumbPath();
        File file = new File(vFolder, new File(path).getName() + VideoConstants.JPG);
        return file.getAbsolutePath();
    }


    /**
     * Throws MediaMountedException unless external storage is mounted, then appends each non-empty
     * segment. A call with no arguments passes an empty, non-null array, so .nomedia is still
     * written into MusicVideo itself.
     */
    public static File getVideoDir(String... path) {
        String state = Environment.getExternalStorageState();
        if (!TextUtils.equals(state, Environment.MEDIA_MOUNTED))
            throw new MediaMountedException("sdcard not ready.");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), MUSIC_VIDEO);
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                if (!TextUtils.isEmpty(path[i])) {
                    dir = new File(dir, path[i]);
                    dir.mkdirs();
                }
            }
        }
        dir.mkdirs();
        if (path != null) {
            hideMedia(dir);
        }
        return dir;
    }
}
