/*
 * Stand-in for the hybrid runtime's Application class (a host program that no registry serves).
 * It only hands the app context to UTSAndroid, as the runtime does for its modules.
 */
package io.dcloud.application;

import android.app.Application;

import io.dcloud.uts.UTSAndroid;

public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UTSAndroid.setAppContext(getApplicationContext());
    }
}
