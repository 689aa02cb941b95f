/*
 * Inflates the plain lock screen page, used in place of the circles when the keypad is off. It
 * clears the page's background so whatever lies behind the pager shows through.
 */
package com.caldelix.transparentv2.lockscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldelix.transparentv2.R;

public class LockScreenFragment extends Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (bundle != null) {
            super.onCreateView(inflater, container, bundle);
        }

        rootView = inflater.inflate(R.layout.lock_screen, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        return rootView;
    }
}
