package com.prirovik.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UITool {
    /**
     * Filled by getDisplaymetrics; views read it after the first call.
     */
    public static DisplayMetrics displaymetrics = new DisplayMetrics();

    public static DisplayMetrics getDisplaymetrics(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }
}
