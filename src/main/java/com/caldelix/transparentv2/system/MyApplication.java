package com.caldelix.transparentv2.system;

import android.app.Application;

import com.caldelix.transparentv2.launcher.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {
	final String analyticsId = "GA_TRACKING_ID_PLACEHOLDER";

	// the running launcher, null when there is none
	private MainActivity mainActivity;
	private Tracker tracker;

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	// The tracker is made on the first event and reused after.
	public synchronized void trackEvent(String category, String action) {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsId);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}
}
