// Stand-in for the device under Robolectric (tests and the start): the application that
// robolectric.properties names sets up the device parts Robolectric lacks before the app runs.
package com.prirovik.host;

import android.app.Application;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Device.setUp();
    }
}
