/*
 * Configures the SDK singleton once when the application process starts, fixing portrait
 * orientation and passing the build's HANDLE as hashtag and API_KEY as token.
 */
package com.lanrelia.campgladiator;

import android.content.pm.ActivityInfo;
import android.support.multidex.MultiDexApplication;

import com.lanrelia.focustrainsdk.FocustrainSDK;

public class App extends MultiDexApplication {
    private FocustrainSDK sdk;

    @Override
    public void onCreate() {
        super.onCreate();

        sdk = FocustrainSDK.getInstance();
        sdk.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sdk.setHashtag(BuildConfig.HANDLE);
        sdk.setToken(BuildConfig.API_KEY);
    }
}
