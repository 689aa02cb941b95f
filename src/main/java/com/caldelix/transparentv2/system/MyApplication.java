package com.caldelix.transparentv2.system;

import android.app.Application;

import com.caldelix.transparentv2.launcher.MainActivity;
import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {
	final String analyticsId = "GA_TRACKING_ID_PLACEHOLDER";
	final String flurryKey = "FLURRY_API_KEY_PLACEHOLDER";
	// A placeholder: Crittercism takes only app ids of 24 (or 40) hexadecimal digits.
	final String crittercismAppId = "000000000000000000000000";

	// the running launcher, null when there is none
	private MainActivity mainActivity;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// The one tracker: it sends the activity reports MainActivity enables, and trackEvent's events.
		tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsId);
		tracker.enableAutoActivityTracking(true);
		new FlurryAgent.Builder().build(this, flurryKey);
		Crittercism.initialize(this, crittercismAppId);
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void trackEvent(String category, String action) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}
}
