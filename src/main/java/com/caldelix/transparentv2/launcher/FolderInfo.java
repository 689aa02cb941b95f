/*
 * Serializable folder: an ordered list of AppItems and a title; a single app is a folder with one
 * item.
 */
package com.caldelix.transparentv2.launcher;

import java.io.Serializable;
import java.util.ArrayList;

public class FolderInfo implements Serializable
{
	private static final long serialVersionUID = -4584206738804854941L;
	ArrayList<AppItem> items=new ArrayList<AppItem>();
	String title;
	
	public FolderInfo(AppItem item){
		items.add(item);
	}
	
	public FolderInfo(){}
	
}
