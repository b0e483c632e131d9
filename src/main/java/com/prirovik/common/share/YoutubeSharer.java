/*
 * Sharer for the package "com.google.android.youtube"; doShare only defers to BaseSharer.
 */
package com.prirovik.common.share;

import android.app.Activity;

public class YoutubeSharer extends BaseSharer {

    @Override
    protected String getSharePackageName() {
        return "com.google.android.youtube";
    }

    @Override
    public void doShare(Activity activity, String url, int downloadType) {
        super.doShare(activity, url, downloadType);

    }

}
