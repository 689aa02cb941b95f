package com.caldelix.transparentv2.launcher;

import android.support.v4.app.Fragment;

public class PageAdapter extends android.support.v4.app.i
{
	android.support.v4.app.g fragmentManager;
	public int pageCount;
	
	public PageAdapter(android.support.v4.app.g fragmentManager, int pageCount)
	{
		super(fragmentManager);
		this.fragmentManager=fragmentManager;
		this.pageCount=pageCount;
	}
	
	@Override
	public int b() 
	{
		return pageCount;
	}
	
	@Override
	public Fragment a(int index)
	{
		return PageFragment.newInstance(index);
	}
	
	public void setPageCount(int count){
		// c() runs only when the count actually changes.
		if(pageCount!=count){
			pageCount=count;
			c();
		}
	}
}
