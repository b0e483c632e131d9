/*
 * Maps a package name to a new BaseSharer instance on every call; eight package names get a
 * dedicated sharer and any other string gets an OthersSharer.
 */
package com.prirovik.common.share;

public class SharerFactory {
    public static BaseSharer getSharer(String packageName) {
        BaseSharer sharer;
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // name.
        switch (packageName) {
            case "com.facebook.orca":
                sharer = new MessengerSharer();
                break;
            case "com.facebook.katana":
                sharer = new FacebookSharer();
                break;
            case "com.instagram.android":
                sharer = new InstagramSharer();
                break;
            case "com.twitter.android":
                sharer = new TwitterSharer();
                break;
            case "com.google.android.youtube":
                sharer = new YoutubeSharer();
                break;
            case "com.whatsapp":
                sharer = new WhatsAppSharer();
                break;
            case "com.tencent.mm":
                sharer = new WeChatSharer();
                break;
            case "com.google.android.apps.plus":
                sharer = new GooglePlusSharer();
                break;
            // Also catches the OTHERS_PACKAGE_NAME key that ShareManager passes.
            default:
                sharer = new OthersSharer();

        }
        return sharer;
    }
}
