// Stand-in for Google app indexing, which is not served: nothing is indexed; start and end only
// log the action's title, under the tag "AppIndex".
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
