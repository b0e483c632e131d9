/*
 * Gets the default display's width in pixels by filling a Point through the WindowManager system
 * service of the given context.
 */
package com.prirovik.videos.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        Point size = new Point();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);
        return size.x;
    }
}
