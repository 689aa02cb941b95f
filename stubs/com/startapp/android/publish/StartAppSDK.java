// Stand-in for StartApp's com.startapp.android.publish.StartAppSDK, which no registry serves.
// init() sets nothing up.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, String devId, boolean returnAds) {
    }
}
