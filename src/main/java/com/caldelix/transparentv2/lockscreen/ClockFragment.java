/*
 * Builds the clock page from two parts. A date line is set once when the view is created. A
 * 24-hour time is refreshed by a self-rescheduling Runnable posted to the root view. Both use
 * fixed US locale formats, so day and month names stay in English whatever the device language.
 */
package com.caldelix.transparentv2.lockscreen;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldelix.transparentv2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ClockFragment extends Fragment {
    Calendar calendar;
    private TextView clockView;

    public static ClockFragment newInstance(int position) {
        ClockFragment fragment = new ClockFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (bundle != null) {
            super.onCreateView(inflater, container, bundle);
        }

        final View root = inflater.inflate(R.layout.lock_screen_frag1, container, false);

        calendar = Calendar.getInstance();
        clockView = (TextView) root.findViewById(R.id.clock);
        TextView dateView = (TextView) root.findViewById(R.id.date);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.US);
        String calendarDate = dateFormat.format(calendar.getTime());

        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.US);
        // Prefixes the weekday, giving text like "Monday, March 4".
        calendarDate = weekdayFormat.format(calendar.getTime()) + ", " + calendarDate;
        dateView.setText(calendarDate);

        // Needs the hosting activity's assets; createFromAsset throws if the font file is not
        // found under fonts/.
        Typeface clockFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OldStandard.otf");
        clockView.setTypeface(clockFont);

        // refreshes the clock every 30 seconds
        root.post(new Runnable() {
            @Override
            public void run() {
                String time = new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());
                clockView.setText(time);
                // The next tick runs 30 s later, so a minute change can show up to 30 s late: a
                // tick at 14:05:50 shows 14:05 until the tick at 14:06:20.
                root.postDelayed(this, 30000);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
