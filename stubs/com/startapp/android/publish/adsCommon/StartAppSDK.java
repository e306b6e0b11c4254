/*
 * Stand-in for the StartApp ad SDK, which no registry here serves: it takes the app id and the
 * user's consent and only logs them.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "init " + appId);
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        Log.i("StartAppSDK", "consent " + type + " " + enabled);
    }
}
