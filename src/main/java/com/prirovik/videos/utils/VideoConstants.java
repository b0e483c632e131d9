/*
 * Shared string constants for key names, file suffixes, a file URI prefix and folder names;
 * ResourceManager appends JPG to thumbnail file names.
 */
package com.prirovik.videos.utils;

public class VideoConstants {
    public static final String VIDEO_PATH = "VIDEO_PATH";
    public static final String EMPTY = "";
    public static final String FILE_URI_PREFIX = "file://";
    public static final String JPG = ".jpg";
    public static final String MP4 = ".mp4";
    public static final String INSTAGRAM = "Instagram";
    public static final String SHOW_TITLE_BAR = "SHOW_TITLE_BAR";
    public static final String WHATS_APP = "WhatsApp Video";


}
