/*
 * On the screen-off broadcast, asks the launcher activity that MyApplication currently holds to
 * check its lock screen; other actions are ignored, and so is a missing launcher.
 */
package com.caldelix.transparentv2.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldelix.transparentv2.launcher.MainActivity;

// locks the launcher again when the screen goes off
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			MainActivity mainActivity = ((MyApplication) context.getApplicationContext()).getMainActivity();
			if (mainActivity != null)
				mainActivity.checkLockScreen();
		}
	}
}
