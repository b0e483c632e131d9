/*
 * Builds a send intent that carries a video file and hands it to one app, the one the subclass
 * names; isExist checks that app is installed before a share is offered.
 */
package com.prirovik.common.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Hands a saved video to the app whose package getSharePackageName names.
 */
public abstract class BaseSharer {

    protected abstract String getSharePackageName();

    /**
     * True when that app is installed.
     */
    public boolean isExist(Activity activity) {
        // The package manager throws NameNotFoundException for a package that isn't installed,
        // which is the false case here.
        try {
            activity.getPackageManager().getPackageInfo(getSharePackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doShare(Activity activity, String path, int downloadType) {
        Intent intent = createShareIntent(path);
        // Pinning the intent to the package skips the app chooser; if that app can't take the
        // intent, startActivity throws.
        intent.setPackage(getSharePackageName());
        activity.startActivity(intent);
    }

    protected Intent createShareIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
