/*
 * Serializable record of one launcher entry: an installed app (package, class, label) or an icon
 * loaded from a path, whose path fills all three name fields and whose index is set.
 */
package com.caldelix.transparentv2.launcher;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppItem implements Serializable
{
	private static final long serialVersionUID = -7869992288263723541L;
	String packageName;
	String className;
	String label;
	/**
	 * Skipped by serialization, so the icon is null after an instance is read back and must be
	 * reloaded.
	 */
	transient Drawable icon;
	boolean visible;
	int index;
	
	public AppItem (Drawable icon, String packageName, String label, String className, boolean visible)
	{
		this.label=label;
		this.packageName=packageName;
		this.className=className;
		this.icon=icon;
		this.visible=visible;
		// Entries built from an app have no index, marked by -1.
		index=-1;
	}
	
	public AppItem(String iconPath, Drawable iconDrawable, int index) {
		label=iconPath;
		packageName=label;
		className=label;
		visible=true;
		this.index=index;
		icon=iconDrawable;
	}
}
