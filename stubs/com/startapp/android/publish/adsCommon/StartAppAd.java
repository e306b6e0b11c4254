/*
 * Stand-in for the StartApp ad SDK, which no registry here serves: an ad "loads" at once, with no
 * network, and showing it only writes a log line under the tag StartAppAd.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, FULLPAGE, OFFERWALL, VIDEO, REWARDED_VIDEO }

    static final String TAG = "StartAppAd";
    AdMode mode;

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        this.mode = mode;
        // Every load succeeds here, while the StartApp SDK calls onFailedToReceiveAd when no ad
        // comes.
        if (listener != null) listener.onReceiveAd(this);
    }

    public void showAd() {
        Log.i(TAG, "showAd " + mode);
    }

    public static void showAd(Context context) {
        Log.i(TAG, "showAd");
    }

    public static void onBackPressed(Context context) {
        Log.i(TAG, "onBackPressed");
    }
}
