/*
 * Shares through BaseSharer's doShare with the package com.facebook.katana, then tells the
 * optional callback the outcome. A RuntimeException thrown by the share becomes onError with the
 * exception's message; otherwise onSuccess follows.
 */
package com.prirovik.common.share;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

/**
 * Hands the video to the Facebook app and reports the outcome to the callback.
 */
public class FacebookSharer extends BaseSharer {

    /**
     * Null after the no-argument constructor, and then the outcome goes to no one.
     */
    private FacebookCallback<Sharer.Result> callback;

    public FacebookSharer() {
    }

    public FacebookSharer(Activity activity, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    @Override
    protected String getSharePackageName() {
        return "com.facebook.katana";
    }

    @Override
    public void doShare(Activity activity, String url, int downloadType) {
        try {
            super.doShare(activity, url, downloadType);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(new FacebookException(e.getMessage()));
            }
            // Returning here keeps onSuccess from also firing after an error has been reported.
            return;
        }
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }

}
