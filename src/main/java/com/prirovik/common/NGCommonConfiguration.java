/*
 * Holds app-wide constants: the application name, an image save directory under external storage
 * built from that name, service keys and a token, and a temporary file name.
 */
package com.prirovik.common;

import android.os.Environment;

public class NGCommonConfiguration {
    public static final String APPLICATION_NAME = "VideoEmoji";
    /**
     * Built once at class load; a storage root of /sdcard gives /sdcard/VideoEmoji.
     */
    public static final String IMAGE_SAVE_PATH = Environment.getExternalStorageDirectory().toString() + "/" + APPLICATION_NAME;

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String ADJUST_TOKEN = "YOUR_ADJUST_TOKEN";

    public static final String TEMP_FILE_NAME = "VideoEmoji_temp.jpg";
}
