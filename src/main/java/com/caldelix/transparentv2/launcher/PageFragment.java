package com.caldelix.transparentv2.launcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldelix.transparentv2.R;

/**
 * One pager page of cells. The root's tag is the page index as an Integer; CustomCellView reads it
 * together with its row's and its own String tags.
 */
public class PageFragment extends Fragment {
	
	public static PageFragment newInstance(int index){
		PageFragment fragment=new PageFragment();
		Bundle args=new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View page=inflater.inflate(R.layout.page, container, false);
		page.setTag(Integer.valueOf(getArguments().getInt("index")));
		return page;
	}
}
