/*
 * Holds the two lock screen pages in a public list. Slot 0 is the circles page or the plain page,
 * chosen by useKeyPad, and slot 1 is the clock.
 */
package com.caldelix.transparentv2.lockscreen;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class LockScreenPagerAdapter extends FragmentPagerAdapter {
    /**
     * getItem indexes the two-entry list, so a count above 2 throws when the pager asks for
     * position 2.
     */
    int pageCount;
    public ArrayList<Fragment> fragments;

    public LockScreenPagerAdapter(FragmentManager fm, int pageCount, boolean useKeyPad) {
        super(fm);
        this.pageCount = pageCount;
        fragments = new ArrayList<Fragment>();
        if (useKeyPad) {
            fragments.add(CirclesFragment.newInstance(0));
        } else {
            fragments.add(new LockScreenFragment());
        }
        fragments.add(ClockFragment.newInstance(0));
    }

    @Override
    public Fragment getItem(int position) {

        return fragments.get(position);
    }

    @Override
    public int getCount() {

        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
