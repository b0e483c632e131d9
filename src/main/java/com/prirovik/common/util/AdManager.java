package com.prirovik.common.util;

import android.app.Activity;

/**
 * State shared by the screens: whether the session has started and which activity is in front.
 */
public class AdManager {
    public static boolean isActive;
    public static Activity currentActivity;

    public interface AdManagerCallback {
        void showLoadView();

        void hideLoadView();
    }
}
