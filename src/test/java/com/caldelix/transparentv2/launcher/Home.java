package com.caldelix.transparentv2.launcher;

import android.preference.PreferenceManager;

import com.caldelix.transparentv2.Start;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the phone of the start, and the launcher started on it. */
public class Home {

    /**
     * Starts the launcher as Android starts a home app and lets its worker threads finish. A later
     * run has its device settings saved already, so no help tour plays.
     */
    public static ActivityController<MainActivity> start(boolean firstRun) throws InterruptedException {
        Start.phone();
        // The launcher's statics outlive an activity, and Robolectric keeps them between tests.
        MainActivity.editMode = MainActivity.dragActive = MainActivity.interstitialPending = false;
        MainActivity.pendingRefresh = MainActivity.skipReset = MainActivity.firstRun = false;
        HelpAnimationController.helpActive = false;
        if (!firstRun)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("heightStatus", 10).putInt("pagerWidth", 720).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle();
        return controller;
    }
}
