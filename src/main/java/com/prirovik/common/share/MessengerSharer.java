/*
 * A BaseSharer whose share target is the package com.facebook.orca.
 */
package com.prirovik.common.share;

public class MessengerSharer extends BaseSharer {

    @Override
    protected String getSharePackageName() {
        return "com.facebook.orca";
    }

}
