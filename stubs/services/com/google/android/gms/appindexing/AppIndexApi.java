// Stand-in for Google app indexing's AppIndexApi, which is not served: it only logs, under the
// tag "AppIndex", the views it is told of.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {
    public void start(GoogleApiClient client, Action action) {
        Log.i("AppIndex", "start " + action.title);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i("AppIndex", "end " + action.title);
    }
}
