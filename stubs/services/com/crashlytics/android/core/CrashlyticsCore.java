// Stand-in for the Crashlytics crash-report SDK, which is not served: it sends nothing and only
// logs what it is handed, under the tag "CrashlyticsCore".
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.i("CrashlyticsCore", msg);
    }
}
