/*
 * Keeps the launcher's folder pages in step with package install and removal broadcasts. It edits
 * the live pages of the MainActivity held by MyApplication when there is one, otherwise a layout
 * loaded through LauncherHelper. It then refreshes the pager or saves that layout back.
 */
package com.caldelix.transparentv2.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.caldelix.transparentv2.launcher.AppItem;
import com.caldelix.transparentv2.launcher.FolderInfo;
import com.caldelix.transparentv2.launcher.LauncherHelper;
import com.caldelix.transparentv2.launcher.MainActivity;

import java.util.ArrayList;

public class PackageChangesReceiver extends BroadcastReceiver {
	
	
	// handle installed/uninstalled events 
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			MyApplication myapp = (MyApplication) context.getApplicationContext();
			//extract the instance of the Launcher
			MainActivity mainActivity = myapp.getMainActivity();
			ArrayList<ArrayList<FolderInfo>> folderList;
			
			// Without a running launcher the stored layout is edited instead, and it must be saved
			// afterwards.
			if (mainActivity == null)
				folderList = LauncherHelper.loadLayout(myapp);
			else
				folderList = mainActivity.appPages;
					
			if (folderList != null){

				//get package name
				String packageName = intent.getData().getSchemeSpecificPart();
	
				if(packageName == null)
					packageName = intent.getData().toString();
				
				///////////  new application installed ////////////////
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
		        	PackageManager packageManager = context.getPackageManager();
		            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		            ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, 0);
		            // A null ResolveInfo means no home-screen entry is added; the toast appears
		            // only when a launcher instance exists to show it on.
		            if (resolveInfo == null){
		            	if (mainActivity != null)
		            		Toast.makeText(mainActivity, "can't add application to home screen", Toast.LENGTH_SHORT).show();
		            }
		            else {
		            	AppItem appItem = LauncherHelper.createAppItem(resolveInfo, packageManager, context);
		            	LauncherHelper.addFolder(folderList, new FolderInfo(appItem));
		            }
				}
					
			    else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
				      // This static MainActivity flag is set on every removal, whether or not the
				      // launcher is running.
				      MainActivity.pendingRefresh = true;
				      LauncherHelper.removePackage(packageName,folderList);
			    }

				//force a refresh only if the launcher is running, else store the changed folders
				if(mainActivity != null)
					mainActivity.refreshPager(); 
				else
					LauncherHelper.saveLayout(myapp, folderList);
            } 
    	} 
		// missing intent data or launch intent ends up here
		catch (NullPointerException e){
			// Logged and not rethrown, so the broadcast ends quietly.
			CrashReporter.logException(e);
		}
			
	}	
		
}
