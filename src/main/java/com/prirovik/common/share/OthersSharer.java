/*
 * Offers the video through the system chooser instead of to one package, so the target always
 * counts as present.
 */
package com.prirovik.common.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick any app that takes a video.
 */
public class OthersSharer extends BaseSharer {

    @Override
    protected String getSharePackageName() {
        return null;
    }

    @Override
    public boolean isExist(Activity activity) {
        return true;
    }

    @Override
    public void doShare(Activity activity, String path, int downloadType) {
        activity.startActivity(Intent.createChooser(createShareIntent(path), null));
    }

}
