// Stand-in for ironSource's com.ironsource.mobilcore.MobileCore, which no registry serves.
// init() sets nothing up and no ad unit shows anything.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {

    public enum LOG_TYPE { PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL }

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
    }
}
