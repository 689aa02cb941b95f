/*
 * Builds the settings screen from one of four XML preference sets, chosen by whether this app is
 * the current home app and whether the starting intent reports a camera. It then listens on some
 * of their keys. Clicks start the home intent or the password screen. Changes reset the stored pin
 * position or set MainActivity's static transparency flag.
 */
package com.caldelix.transparentv2.system;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.launcher.LauncherHelper;
import com.caldelix.transparentv2.launcher.MainActivity;
import com.caldelix.transparentv2.lockscreen.ChangePasswordActivity;

// preference screen
public class PrefsActivity extends PreferenceActivity  implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Resolving a home intent with MATCH_DEFAULT_ONLY names the package the system launches
    	// for the home button, which is compared below with ours.
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_HOME);
    	//get the default launcher
    	String launcherName = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    
      	// A missing "camera" extra counts as true.
      	boolean hasCamera = getIntent().getBooleanExtra("camera", true);
    	
    	if(!getPackageName().equals(launcherName))
    	{
    		if(hasCamera)
    			addPreferencesFromResource(R.xml.pref_luncher_no_default);
    		else
    			addPreferencesFromResource(R.xml.pref_luncher_no_default_no_camera);

    		// Only the non-default preference sets carry launcher_default, so the listener is
    		// attached in this branch alone.
    		findPreference("launcher_default").setOnPreferenceClickListener(this);
    	}
    	else
    	{    		
    		if(hasCamera)
    			addPreferencesFromResource(R.xml.prefs);
    		else
    			addPreferencesFromResource(R.xml.prefs_no_camera);
    	}
    	
        //add the click listener to the change password intent
        findPreference("change_password").setOnPreferenceClickListener(this);
        
        // The transparent preference is only wired when a camera is reported, matching the sets
        // that include it.
        if(hasCamera)
        	findPreference("transparent").setOnPreferenceChangeListener(this);

    	findPreference("pin").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference pref)
    {
    	// let the user choose the default launcher by briefly enabling a second home activity
    	if(pref.getKey().equals("launcher_default"))
    	{
  			PackageManager pm = getPackageManager();
    	    ComponentName cn = new ComponentName(this, FakeHome.class);
    	    // FakeHome is enabled just while the home intent starts, and DONT_KILL_APP keeps this
    	    // app running across both changes.
    	    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); 
    	    Intent intent = new Intent(Intent.ACTION_MAIN);
    	    intent.addCategory(Intent.CATEGORY_HOME);
    	    startActivity(intent);
    	    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); 
    	}
    	// launch the change password screen
    	else if(pref.getKey().equals("change_password"))
    	{
        	Intent intent = new Intent(this, ChangePasswordActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
 	}
    	return true;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
    	// reset the pin location when pinning is turned off
    	if(pref.getKey().equals("pin") && ((Boolean)newValue == false))
    	{
    		// pinX and pinY are reset to the pin_margin dimension, truncated to a whole pixel
    		// count.
    		int margin = (int)getResources().getDimension(R.dimen.pin_margin);
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
    		preferences.edit().putInt("pinX", margin).putInt("pinY", margin).apply();
    	}
    	else if(pref.getKey().equals("transparent"))
    	{
    		MainActivity mainActivity = ((MyApplication)getApplication()).getMainActivity();
    		// The static flag changes whether or not a launcher instance exists; only the battery
    		// warning needs one.
    		MainActivity.transparent = (Boolean)newValue;
            if(mainActivity != null)
            {
            	// Element 0 is compared with 30, so 25 warns while 30 does not; the new value is
            	// accepted either way.
            	if((Boolean)newValue && LauncherHelper.batteryLevelAndStatus(mainActivity)[0] < 30)
            		Toast.makeText(this, "Low battery, please charge to enable transparency", Toast.LENGTH_SHORT).show();        
            }    		
    	}
    	return true;
    }
}
