/*
 * Lets the user drag a pin image around the screen after a long press, and keeps its place in
 * SharedPreferences. The constructor gets the status bar height, cached under "heightStatus", and
 * restores the saved margins. onTouch feeds each event to a gesture detector whose long-press
 * callback arms dragging. It moves the pin on ACTION_MOVE and saves "pinX" and "pinY" when the
 * drag ends.
 */
package com.caldelix.transparentv2.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caldelix.transparentv2.R;

public class PinController implements View.OnTouchListener {

    ImageView pinView;
    private int viewWidth, viewHeight, statusBarHeight;
    SharedPreferences prefs;
    boolean longPressed;
    RelativeLayout.LayoutParams layoutParams;
    GestureDetectorCompat gestureDetector;


    public PinController(ImageView pinView, SharedPreferences prefs) {
        this.pinView = pinView;
        this.prefs = prefs;
        layoutParams = (RelativeLayout.LayoutParams) pinView.getLayoutParams();
        gestureDetector = new GestureDetectorCompat(pinView.getContext(), new PinGestureListener());
        // A stored 0 counts as not cached, so the height is looked up again. That includes the
        // case where an earlier lookup itself returned 0.
        statusBarHeight = prefs.getInt("heightStatus", 0);

        if (statusBarHeight == 0)
            statusBarHeight = getStatusBarHeight(pinView.getContext(), prefs);

        restorePinPosition();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        boolean returnValue = false;
        // Every event goes to the detector first so it can time the long press that sets
        // longPressed.
        gestureDetector.onTouchEvent(motionEvent);

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (longPressed) {
                    // The view size is read on the first drag move and reused after that.
                    if (viewHeight == 0) {
                        viewWidth = view.getWidth();
                        viewHeight = view.getHeight();
                    }
                    movePin(view, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                }
                returnValue = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (longPressed) {
                    savePinPosition();
                    longPressed = false;
                    returnValue = true;

                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Without a long press, a release counts as a click; a cancel does not.
                    view.performClick();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN keeps the following move and up events coming to
                // this listener.
                returnValue = true;
        }
        return returnValue;
    }

    private void savePinPosition() {
        prefs.edit().putInt("pinX", layoutParams.leftMargin).putInt("pinY", layoutParams.topMargin).apply();
    }

    public int getStatusBarHeight(Context context, SharedPreferences prefs) {

        int result = 0;
        // The platform dimension "status_bar_height" is looked up by name. If it is absent, the
        // result stays 0 and 0 is stored.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);

        prefs.edit().putInt("heightStatus", result).apply();
        return result;
    }

    public void movePin(View view, int x, int y) {
        // The pin is centered on the finger: raw x 300 with a 100-pixel-wide view gives leftMargin
        // 250.
        int left = x - viewWidth / 2;
        int top = y - viewHeight / 2;
        // Only follow the finger while the touch is below the status bar
        if (y > statusBarHeight) {
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            view.setLayoutParams(layoutParams);
        }
    }

    public void restorePinPosition() {
        // A local variable shadows the field here. The "pin" flag, which defaults to true, decides
        // whether the pin shows, and both margins default to R.dimen.pin_margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pinView.getLayoutParams();

        if (prefs.getBoolean("pin", true)) {
            pinView.setVisibility(View.VISIBLE);
            int x = prefs.getInt("pinX", (int) pinView.getContext().getResources().getDimension(R.dimen.pin_margin));
            int y = prefs.getInt("pinY", (int) pinView.getContext().getResources().getDimension(R.dimen.pin_margin));
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            pinView.setLayoutParams(layoutParams);

        } else {
            pinView.setVisibility(View.GONE);
        }
    }

    class PinGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            longPressed = true;
        }
    }

}
