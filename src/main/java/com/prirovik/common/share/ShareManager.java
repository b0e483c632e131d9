/*
 * Turns a package name into a display entry and dispatches shares. getSharer builds a Sharer
 * holding a name resource and the package name, but only for six known keys and only when the
 * matching BaseSharer from SharerFactory reports isExist for the activity. doShare checks its
 * inputs, then routes the "com.facebook.katana" package to the caller's FacebookSharer and every
 * other package to a new BaseSharer from SharerFactory.
 */
package com.prirovik.common.share;

import android.app.Activity;
import android.text.TextUtils;

import com.prirovik.video.emoji.R;

public class ShareManager {
    public Sharer getSharer(Activity activity, String packageName) {
        // Stays null for unlisted names, even ones SharerFactory handles such as "com.whatsapp",
        // and when isExist is false, so callers must check for null.
        Sharer res = null;
        if ("com.facebook.orca".equals(packageName)) {//messenger share
            BaseSharer messengerSharer = SharerFactory.getSharer("com.facebook.orca");
            if (messengerSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_messenger);
                res.setPackageName("com.facebook.orca");
            }
        } else if ("com.facebook.katana".equals(packageName)) {// facebook share
            BaseSharer facebookSharer = SharerFactory.getSharer("com.facebook.katana");
            if (facebookSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_facebook);
                res.setPackageName("com.facebook.katana");
            }
        } else if ("com.instagram.android".equals(packageName)) {//instagram share
            BaseSharer instagramSharer = SharerFactory.getSharer("com.instagram.android");
            if (instagramSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_instagram);
                res.setPackageName("com.instagram.android");
            }
        } else if ("com.twitter.android".equals(packageName)) {//twitter share
            BaseSharer twitterSharer = SharerFactory.getSharer("com.twitter.android");
            if (twitterSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_twitter);
                res.setPackageName("com.twitter.android");
            }
        } else if ("com.google.android.youtube".equals(packageName)) {//youtube share
            BaseSharer youtubeSharer = SharerFactory.getSharer("com.google.android.youtube");
            if (youtubeSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_youtube);
                res.setPackageName("com.google.android.youtube");
            }
        } else if ("OTHERS_PACKAGE_NAME".equals(packageName)) {//other share
            BaseSharer othersSharer = SharerFactory.getSharer("OTHERS_PACKAGE_NAME");
            if (othersSharer.isExist(activity)) {
                res = new Sharer();
                res.setName(R.string.share_others);
                res.setPackageName("OTHERS_PACKAGE_NAME");
            }
        }
        return res;
    }

    public void doShare(Activity activity, String path, int downloadType, FacebookSharer fbShare, Sharer sharer) {
        // Returns silently on any missing argument; fbShare must be non-null even when the target
        // is not Facebook.
        if (activity == null || TextUtils.isEmpty(path) || fbShare == null || sharer == null || TextUtils.isEmpty(sharer.getPackageName())) {
            return;
        }

        // The Facebook target uses the FacebookSharer instance passed in rather than a new one
        // from the factory.
        if ("com.facebook.katana".equals(sharer.getPackageName())) {
            fbShare.doShare(activity, path, downloadType);
        } else {
            // Unknown names fall to OthersSharer in the factory, so share is not null here.
            BaseSharer share = SharerFactory.getSharer(sharer.getPackageName());
            share.doShare(activity, path, downloadType);
        }
    }
}
