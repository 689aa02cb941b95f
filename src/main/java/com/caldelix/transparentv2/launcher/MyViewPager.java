/*
 * A ViewPager whose swiping can be switched off. While swipeEnabled is false, it ignores touch,
 * never intercepts child touches and also drops programmatic page changes. Errors thrown by the
 * base pager's touch handling are logged, and the event is reported as unhandled.
 */
package com.caldelix.transparentv2.launcher;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.caldelix.transparentv2.system.CrashReporter;

public class MyViewPager extends ViewPager {
    /**
     * Starts enabled, so the pager behaves like a plain ViewPager until setSwipeEnabled(false).
     */
    private boolean swipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Both setCurrentItem forms are gated, so even code that calls them directly cannot move the
     * page while swiping is off.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (swipeEnabled)
            super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        if (swipeEnabled)
            super.setCurrentItem(item);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
