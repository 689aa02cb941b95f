/*
 * Feeds a grid of cells for one folder. Each of the nine positions is a CustomCellView: positions
 * below the folder's item count are bound to that item, and the rest are bound as empty. The
 * adapter holds the activity, the layout parameters and the inFolder flag, and passes them to
 * every cell.
 */
package com.caldelix.transparentv2.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class CellAdapter extends BaseAdapter{
	
	MainActivity activity;
	AbsListView.LayoutParams layoutParams;
	ArrayList<View> views;
	public FolderInfo folder;
	boolean inFolder;
	
	public CellAdapter(MainActivity activity, AbsListView.LayoutParams layoutParams, FolderInfo folder,boolean inFolder)
	{
		this.activity=activity;
		this.layoutParams=layoutParams;
		this.folder=folder;
		this.inFolder=inFolder;
	}

	@Override
	public int getCount() 
	{
		// The count is fixed at nine, which matches DragController merging into a folder only
		// while it holds fewer than nine items.
		return 9;
	}

	@Override
	public Object getItem(int index)
	{
		return views.get(index);
	}
	
	@Override
	public long getItemId(int index) 
	{
		return 0;
	}

	@Override
	public View getView(int index, View cell, ViewGroup parent)
	{
		// Recycled cells are rebound instead of rebuilt, so bindCell must overwrite any earlier
		// content.
		if(cell==null)
		{cell=new CustomCellView(activity, inFolder); } 
		if(index<folder.items.size()){
			((CustomCellView)cell).bindCell(activity,folder.items.get(index),inFolder);
		}else{
			((CustomCellView)cell).bindCell(activity,null, inFolder);
		}
		
		cell.setLayoutParams(layoutParams);
		return cell;
	}
	
}
