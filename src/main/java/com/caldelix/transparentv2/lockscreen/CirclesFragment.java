/*
 * Shows the lock screen's row of four circles and fills them one at a time, one per numbered
 * click. The inflated view is kept in rootView, where highlightCircle looks up the circle to fill.
 * On every resume the fragment writes itself into slot 0 of the pager adapter's list, so code that
 * reaches this page through that list gets the instance on screen.
 */
package com.caldelix.transparentv2.lockscreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.launcher.MainActivity;
import com.caldelix.transparentv2.system.CrashReporter;

public class CirclesFragment extends Fragment {
    /**
     * Set in onCreateView; highlightCircle needs it, so it only works once the view exists.
     */
    View rootView;

    public static CirclesFragment newInstance(int position) {
        CirclesFragment fragment = new CirclesFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (bundle != null) {
            super.onCreateView(inflater, container, bundle);
        }
        rootView = inflater.inflate(R.layout.lock_screen_frag2, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // keeps the adapter's first page pointing at this instance
            if (isAdded()) {
                MainActivity activity = (MainActivity) getActivity();
                // FragmentPagerAdapter reuses a fragment the FragmentManager already holds instead
                // of calling getItem, so after re-creation the list may hold a different instance;
                // equals on a Fragment compares identity.
                if (!((LockScreenPagerAdapter) activity.lockPager.getAdapter()).fragments.get(0).equals(this)) {
                    ((LockScreenPagerAdapter) activity.lockPager.getAdapter()).fragments.set(0, this);
                }
            }
        } catch (NullPointerException e) {
            // A null activity, pager or adapter ends here; only NullPointerException is caught, so
            // the host must be a MainActivity.
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Fills only the circle numbered numClicks, e.g. 3 fills circle3; values outside 1 to 4 change
     * nothing, and nothing here empties a circle.
     */
    public View highlightCircle(int numClicks) {
        ImageView circle;

        switch (numClicks) {
            case 1:
                circle = (ImageView)rootView.findViewById(R.id.circle1);
                circle.setImageResource(R.drawable.blue_circle_full);
                break;
            case 2:
                circle = (ImageView)rootView.findViewById(R.id.circle2);
                circle.setImageResource(R.drawable.blue_circle_full);
                break;
            case 3:
                circle = (ImageView)rootView.findViewById(R.id.circle3);
                circle.setImageResource(R.drawable.blue_circle_full);
                break;
            case 4:
                circle = (ImageView)rootView.findViewById(R.id.circle4);
                circle.setImageResource(R.drawable.blue_circle_full);
                break;
        }
    return rootView;
    }
}
