/*
 * Supplies one PageFragment per launcher page to a support ViewPager, with a page count that can
 * change at runtime.
 */
package com.caldelix.transparentv2.launcher;

import android.support.v4.app.Fragment;

public class PageAdapter extends android.support.v4.app.FragmentPagerAdapter
{
	android.support.v4.app.FragmentManager fragmentManager;
	public int pageCount;
	
	public PageAdapter(android.support.v4.app.FragmentManager fragmentManager, int pageCount)
	{
		super(fragmentManager);
		this.fragmentManager=fragmentManager;
		this.pageCount=pageCount;
	}
	
	@Override
	public int getCount() 
	{
		return pageCount;
	}
	
	@Override
	public Fragment getItem(int index)
	{
		// A new fragment is built for the index only when the pager has no fragment for that
		// position; the framework reuses existing fragments.
		return PageFragment.newInstance(index);
	}
	
	public void setPageCount(int count){
		// notifyDataSetChanged() runs only when the count actually changes.
		if(pageCount!=count){
			pageCount=count;
			notifyDataSetChanged();
		}
	}
}
