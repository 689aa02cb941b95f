// Stand-in for StartApp's com.startapp.android.publish.StartAppAd, which no registry serves.
// It shows nothing: showAd() only records the call.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    /** How many times showAd() was called. */
    public int adsShown;

    public StartAppAd(Context context) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showAd() {
        adsShown++;
    }
}
