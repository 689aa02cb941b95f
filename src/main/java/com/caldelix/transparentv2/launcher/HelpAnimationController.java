/*
 * Runs an animated help tour on top of the main launcher screen. The constructor lays a dimming
 * overlay over the screen, adds a header and two buttons, turns off swiping and drawer controls,
 * and starts the header fade. Each finished stage calls onAnimationEnd, which reads the finger
 * view's Integer tag as a step counter from 0 to 4 to pick the next stage: the finger intro,
 * opening the panel, tapping the mode switch, and showing the buttons. Delayed Runnables posted on
 * the finger handle the timed parts in between. OK runs cleanup to restore the activity, while
 * Again replays from step 0 with isAgain set.
 */
package com.caldelix.transparentv2.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.system.CrashReporter;

/**
 * Deprecation warnings are suppressed for the older Resources.getDrawable,
 * View.setBackgroundDrawable and Display.getHeight calls used below.
 */
@SuppressWarnings("deprecation")
public class HelpAnimationController extends AnimatorListenerAdapter implements OnClickListener {

    /**
     * Package-visible flag that is true from construction until cleanup runs, so other launcher
     * classes can tell whether the tour is on screen.
     */
    static boolean helpActive = false;

    // steps
    final int   stepStart, stepOne, stepTwo, stepThree, stepFour, stepFive, stepSix,
    		    stepSeven, stepEight, stepNine, stepTen, stepEleven, stepTwelve;
    
    /**
     * Anonymous Runnables below use this to register the controller as a listener and to call
     * onAnimationEnd, because inside them "this" means the Runnable.
     */
    final HelpAnimationController self = this;
    final MainActivity activity;
    LinearLayout transparentStrip;
    FrameLayout pagerContainer;
    RelativeLayout rootLayout;
    View blackView;
    ImageView finger;
    Drawable blackBackground, cloudsDrawable;
    /**
     * Three quarters of the display height in pixels, used both as the finger's vertical travel
     * and as the bottom margin of the header and buttons.
     */
    private int targetOffset;
    TextView headerText;
    Button againButton, okButton;
    /**
     * False on the first run. restartRun sets it and nothing resets it, so every later replay
     * takes the shortened path.
     */
    private boolean isAgain;
    /**
     * Intrinsic pixel height of the finger drawable, used for the header margin and the slide-in
     * distances of the buttons.
     */
    private int fingerHeight;

    public HelpAnimationController(MainActivity activity) {

    	// steps init
    	stepStart = 0;
    	stepOne   = 1;
    	stepTwo   = 2;
    	stepThree = 3;
    	stepFour  = 4;
    	stepFive  = 5;
    	stepSix   = 6;
    	stepSeven = 7;
    	stepEight = 8;
    	stepNine  = 9;
    	stepTen   = 10;
    	stepEleven= 11;
    	stepTwelve= 12;
        this.activity = activity;
        helpActive = true;
        // Cleared at start, so cleanup shows an interstitial only if the flag is set again while
        // the tour runs.
        MainActivity.interstitialPending = false;
        // Any NullPointerException during setup, such as a missing view or drawable, posts cleanup
        // and logs it so the screen is not left dimmed with swiping off.
        try {
            this.activity.pager.setSwipeEnabled(false);
            this.activity.pinImage.setVisibility(ViewGroup.GONE);
            rootLayout = (RelativeLayout)this.activity.findViewById(R.id.root);
            blackView = new View(activity);
            blackBackground = this.activity.getResources().getDrawable(R.drawable.fake_camera_background_black);
            // Full-screen view whose background is the black drawable; the tour animates that
            // drawable's alpha to dim and undim the screen.
            rootLayout.addView(blackView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            blackView.setBackgroundDrawable(blackBackground);
            transparentStrip = (LinearLayout)this.activity.findViewById(R.id.transparent_strip);
            finger = (ImageView)rootLayout.findViewById(R.id.finger);
            // For example, a 1920 px tall display gives 1440.
            targetOffset = (int)(0.75F * this.activity.getWindowManager().getDefaultDisplay().getHeight());
            blackView.bringToFront();
            // The finger is raised after the overlay so it draws above the dimming.
            finger.bringToFront();

            final LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            cloudsDrawable = this.activity.getResources().getDrawable(R.drawable.clouds);

            ObjectAnimator fadeOut;
            // A zero-duration animator sets the clouds alpha to 0 as soon as it starts, so
            // transparent mode starts with no clouds. The other mode shows the camera preview, and
            // cleanup hides it again.
            if (MainActivity.transparent) {
                fadeOut = ObjectAnimator.ofPropertyValuesHolder(cloudsDrawable,
                        PropertyValuesHolder.ofInt("alpha", 255, 0));
                fadeOut.setDuration(0);
                fadeOut.start();
            } else
                this.activity.cameraPreview.setVisibility(ViewGroup.VISIBLE);
            pagerContainer = (FrameLayout)rootLayout.findViewById(R.id.pager_container);
            // The clouds drawable becomes the camera frame's foreground, and later stages switch
            // its alpha to imitate a change of mode.
            this.activity.cameraFrame.setForeground(cloudsDrawable);

            // Inflating with rootLayout as parent attaches each layout directly, which is why the
            // views can be found in the root right after.
            layoutInflater.inflate(R.layout.help_anim_header, rootLayout);
            layoutInflater.inflate(R.layout.help_anim_button_ok, rootLayout);
            layoutInflater.inflate(R.layout.help_anim_button_again, rootLayout);

            // ----- Shortcuts
            headerText = (TextView)rootLayout.findViewById(R.id.help_anim_header);
            okButton = (Button)rootLayout.findViewById(R.id.help_btn_ok);
            againButton = (Button)rootLayout.findViewById(R.id.help_btn_again);

            againButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

            // ------------- Finger optimizations
            fingerHeight = finger.getDrawable().getIntrinsicHeight();
            // the header text sits one finger height above the buttons
            ((RelativeLayout.LayoutParams)headerText.getLayoutParams()).bottomMargin = targetOffset
                    + fingerHeight;

            ((RelativeLayout.LayoutParams)againButton.getLayoutParams()).bottomMargin = targetOffset;

            ((RelativeLayout.LayoutParams)okButton.getLayoutParams()).bottomMargin = targetOffset;

            // Drawer controls stay disabled until cleanup turns them back on.
            this.activity.drawerHelper.setControlsEnabled(false);
            fadeInHeader();
        } catch (NullPointerException npe) {
            // Posting runs cleanup after the constructor has returned, on the UI thread.
            this.activity.pager.post(cleanup);
            CrashReporter.logException(npe);
        }
    }

    /**
     * Resets the step tag to 0 so the first onAnimationEnd call enters step 0, and hides the
     * buttons until step 3 shows them. The set's 1000 ms duration overrides each child's duration,
     * so the text fade runs 1000 ms after its own 900 ms delay. The overlay reaches alpha 191 of
     * 255, about 75 percent.
     */
    private void fadeInHeader() {
        headerText.setAlpha(0);
        finger.setTag(0);
        againButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        AnimatorSet fadeIn = new AnimatorSet();
        ObjectAnimator backgroundFade = ObjectAnimator.ofPropertyValuesHolder(blackBackground,
                PropertyValuesHolder.ofInt("alpha", 0, 191));

        ObjectAnimator textFade = LauncherHelper.fadeAnimator(headerText, 600, 900, 0, 1);

        fadeIn.playTogether(backgroundFade, textFade);
        fadeIn.setDuration(1000);
        fadeIn.setStartDelay(300);
        // Ending this set calls onAnimationEnd with tag 0, which starts the chain.
        fadeIn.addListener(this);
        fadeIn.start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        // The tag is unboxed here, so it must have been set to an Integer before any stage ends.
        // The animation argument is not read, which lets restartRun pass null.
        switch ((Integer)finger.getTag()) {
            // The finger pops in by scaling from 0 to 1.2 and back to 1 over 600 ms while fading
            // in over 200 ms. The move animators travel between 0 and -targetOffset, so it rises
            // three quarters of the screen and comes back down. The set's end leads to step 1.
            case 0:
                finger.setTag(1);
                finger.setVisibility(View.VISIBLE);

                AnimatorSet animFrame = new AnimatorSet();
                ObjectAnimator scaleX = ObjectAnimator.ofPropertyValuesHolder(finger,
                        PropertyValuesHolder.ofFloat("scaleX", 0, 1.2F, 1F));
                scaleX.setDuration(600);
                ObjectAnimator scaleY = ObjectAnimator.ofPropertyValuesHolder(finger,
                        PropertyValuesHolder.ofFloat("scaleY", 0, 1.2F, 1F));
                scaleY.setDuration(600);
                ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(finger,
                        PropertyValuesHolder.ofFloat("alpha", 0, 1F));
                alpha.setDuration(200);

                AnimatorSet moveUp = LauncherHelper.translateAnimator(finger, 0, 0, 0, 0, 0, -targetOffset);

                // on a repeated run only the downward move is played, without the intro

                animFrame.addListener(this);

                if (isAgain) {
                    AnimatorSet moveDown = LauncherHelper.translateAnimator(finger, 800, 0, 0, 0, -targetOffset, 0);
                    animFrame.play(moveDown);
                } else {
                    AnimatorSet moveDown = LauncherHelper.translateAnimator(finger, 800, 800, 0, 0, -targetOffset,
                            0);

                    animFrame.playTogether(moveUp, scaleX, scaleY, alpha, moveDown);
                }

                animFrame.start();

                break;

            // The finger moves into the strip, the panel opens and the overlay fades out. This set
            // has no listener, so the chain goes on through animateToSwitch 700 ms later.
            case 1:
                finger.setTag(2);
                moveFingerToStrip();
                activity.openPanel(null);

                AnimatorSet animFrame2 = new AnimatorSet();

                ObjectAnimator blackFade = ObjectAnimator.ofPropertyValuesHolder(blackBackground,
                        PropertyValuesHolder.ofInt("alpha", 191, 0));
                blackFade.setDuration(500);
                ObjectAnimator textFadeOut = LauncherHelper.fadeAnimator(headerText, 300, 50, 1, 0);

                // On a replay the header is not faded out again.
                if (isAgain) {
                    animFrame2.play(blackFade);
                } else {
                    animFrame2.playTogether(blackFade, textFadeOut);
                }

                animFrame2.start();
                finger.postDelayed(animateToSwitch, 700);

                break;

            // Reached when animateToSwitch's set ends. The finger presses (scale 1 to 0.7 at 1700
            // ms) and releases (0.75 to 1 at 2000 ms) the switch, then moves back to offset 0,0
            // over 1000 ms. Meanwhile the drawer visibility at 2000 ms and the clouds at 2600 ms
            // are set back to match the real mode.
            case 2:
                finger.setTag(3);

                ObjectAnimator cloudsFade;
                // This is the reverse of the branch taken in animateToSwitch: there transparent
                // mode hides the drawer and shows the clouds, and here it shows and clears them.
                if (MainActivity.transparent) {
                    finger.postDelayed(showPager, 2000);

                    cloudsFade = ObjectAnimator.ofPropertyValuesHolder(cloudsDrawable,
                            PropertyValuesHolder.ofInt("alpha", 255, 0));
                } else {
                    finger.postDelayed(hidePager, 2000);
                    cloudsFade = ObjectAnimator.ofPropertyValuesHolder(cloudsDrawable,
                            PropertyValuesHolder.ofInt("alpha", 0, 255));
                }
                cloudsFade.setDuration(0);
                cloudsFade.setStartDelay(2600);

                // tap the switch with the finger

                final AnimatorSet changeFinger = new AnimatorSet();
                AnimatorSet scaleDefault = LauncherHelper.scaleAnimatorSet(finger, 300, 0, new float[]{1});
                AnimatorSet pop = LauncherHelper.scaleAnimatorSet(finger, 300, 1700, new float[]{1, 0.7F});
                AnimatorSet unpop = LauncherHelper.scaleAnimatorSet(finger, 300, 2000, new float[]{0.75F, 1});

                AnimatorSet prepForLeft = LauncherHelper.translateXYAnimator(finger, 1000, 2300, 0, 0);

                changeFinger.playTogether(scaleDefault, pop, unpop, prepForLeft, cloudsFade);
                changeFinger.addListener(self);
                changeFinger.start();


                break;

            // Final stage. The finger goes back into the strip, the panel opens and the overlay
            // dims again. With no listener, the chain stops until showButtons runs and a button is
            // tapped.
            case 3:
                finger.setTag(4);
                moveFingerToStrip();
                activity.openPanel(null);


                ObjectAnimator blackFadeIn = ObjectAnimator.ofPropertyValuesHolder(blackBackground,
                        PropertyValuesHolder.ofInt("alpha", 0, 191));
                blackFadeIn.setDuration(500);
                blackFadeIn.start();

                finger.postDelayed(showButtons, 700);


                break;

        }

    }


    /**
     * Measures the toggle switch and the finger in screen coordinates before the finger is
     * reparented. The finger then slides by that offset plus one finger width and presses at 1300
     * ms. The fake mode change lands at 1600 ms, just as the press ends. For example, a toggle at
     * (600, 300), a finger at (500, 1200) and a width of 100 give toX 200 and y -900.
     */
    Runnable animateToSwitch = new Runnable() {

        @Override
        public void run() {
            ObjectAnimator changePager = null;
            // The demo flips the pager to the opposite of its current mode here, and step 2 flips
            // it back. MainActivity.transparent is never changed in this class.
            if (MainActivity.transparent) {
                finger.postDelayed(hidePager, 1600);
                changePager = ObjectAnimator.ofPropertyValuesHolder(cloudsDrawable,
                        PropertyValuesHolder.ofInt("alpha", 0, 255));
                changePager.setDuration(0);
                changePager.setStartDelay(1600);
            } else {
                finger.postDelayed(showPager, 1600);
                changePager = ObjectAnimator.ofPropertyValuesHolder(cloudsDrawable,
                        PropertyValuesHolder.ofInt("alpha", 255, 0));
                changePager.setDuration(0);
                changePager.setStartDelay(1600);
            }

            AnimatorSet animateFrame3 = new AnimatorSet();
            final View toggle = activity.slidingLayout.findViewById(R.id.toggle_transparent_switch);
            int[] location = new int[2];
            int[] fingerLocation = new int[2];
            toggle.getLocationOnScreen(location);
            finger.getLocationOnScreen(fingerLocation);

            int x = location[0] - fingerLocation[0];
            int toX = x + finger.getWidth();
            int y = location[1] - fingerLocation[1];

            AnimatorSet moveByX = LauncherHelper.translateXYAnimator(finger, 1000, 0, toX, y);

            moveFingerToDrawer();
            animateFrame3.playTogether(moveByX,
                    LauncherHelper.scaleAnimatorSet(finger, 300, 1300, new float[]{1, 0.7F}), changePager);

            // Ending this set calls onAnimationEnd with tag 2.
            animateFrame3.addListener(self);
            animateFrame3.start();
        }

    };

    /**
     * Shows the drawer to imitate switching into transparent mode. hidePager does the reverse.
     */
    Runnable showPager = new Runnable() {

        @Override
        public void run() {
            activity.drawerHelper.setDrawerVisibility(activity, View.VISIBLE);
        }
    };
    Runnable hidePager = new Runnable() {

        @Override
        public void run() {
            activity.drawerHelper.setDrawerVisibility(activity, View.GONE);
        }
    };


    /**
     * A view can have only one parent, so the finger is detached first; addView would otherwise
     * throw IllegalStateException. Index 0 places it first in the strip, centred.
     */
    private void moveFingerToStrip() {
        ((ViewGroup)finger.getParent()).removeView(finger);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        transparentStrip.addView(finger, 0, params);
    }

    /**
     * Reparents the finger into the drawer's root so animateToSwitch can slide it toward the
     * switch inside the drawer.
     */
    private void moveFingerToDrawer() {
        // Move finger to the top center of the drawer
        ((ViewGroup)finger.getParent()).removeView(finger);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((ViewGroup)activity.slidingLayout.findViewById(R.id.drawer_root)).addView(finger, params);

    }

    /**
     * Adding at index 0 puts the finger lowest in the root's drawing order, which is why
     * showButtons calls bringToFront afterwards.
     */
    private void moveFingerToBottom() {
        ((ViewGroup)finger.getParent()).removeView(finger);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(finger, 0, params);
    }

    // this is the final one, start showing the other buttons too

    Runnable showButtons = new Runnable() {

        // Re-enables the buttons that onClick disabled, starts them transparent, and fades them in
        // while sliding them from below. The finger rises by targetOffset at the same time.
        @Override
        public void run() {
            // Show the again and ok buttons
            moveFingerToBottom();
            finger.bringToFront();

            againButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            againButton.setAlpha(0);
            okButton.setAlpha(0);
            againButton.setEnabled(true);
            okButton.setEnabled(true);

            AnimatorSet set = new AnimatorSet();
            AnimatorSet anim = LauncherHelper.translateXYAnimator(finger, 1000, 0, 0, -targetOffset);
            // OK starts twice the finger height away and Again one and a half times; a 120 px
            // finger gives 240 and 180 px.
            int pixelNudge = fingerHeight * 2;
            AnimatorSet showOk = LauncherHelper.fadeAndTranslate(okButton, 700, 300, 0, 1, 0, 0, pixelNudge, 0);
            float delta = fingerHeight * 1.5F;
            AnimatorSet showAgain = LauncherHelper.fadeAndTranslate(againButton, 600, 400, 0, 1, 0, 0, delta, 0);

            set.playTogether(anim, showAgain, showOk);
            set.start();

        }
    };

    // ----- Buttons
    @Override
    public void onClick(View view) {

        // Both buttons fade out over 400 ms, and the chosen action runs at 600 ms, after the fade
        // has ended.
        ObjectAnimator fadeAgain = LauncherHelper.fadeAnimator(againButton, 400, 0, 1, 0);
        ObjectAnimator fadeOk = LauncherHelper.fadeAnimator(okButton, 400, 0, 1, 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeAgain, fadeOk);
        set.start();
        // Both buttons stay disabled until showButtons shows them again, so a second tap while
        // they fade or the tour replays starts nothing.
        againButton.setEnabled(false);
        okButton.setEnabled(false);
        // Any view other than againButton, including OK, ends the tour.
        if (view.equals(againButton)) {
            finger.postDelayed(restartRun, 600);
        } else {
            finger.postDelayed(cleanup, 600);

        }
    }

    Runnable restartRun = new Runnable() {

        @Override
        public void run() {

            // Setting the tag to 0 and calling onAnimationEnd directly re-enters step 0 without
            // replaying the header fade-in.
            isAgain = true;

            finger.setTag(0);
            self.onAnimationEnd(null);

        }
    };

    // Removes the help overlay and restores the activity state
    Runnable cleanup = new Runnable() {

        @Override
        public void run() {
            // Removes the views added by the constructor and hides the finger, which stays in its
            // current parent. It then restores the pin, controls and swiping, clears firstRun, and
            // shows any interstitial requested during the tour once. An NPE from setup that failed
            // partway is only logged.
            try {
                rootLayout.removeView(againButton);
                rootLayout.removeView(okButton);
                rootLayout.removeView(headerText);
                rootLayout.removeView(blackView);

                finger.setVisibility(View.GONE);
                // The black drawable is set to alpha 0 and then replaces the clouds as the camera
                // frame's foreground, so the frame is left undimmed.
                blackBackground.setAlpha(0);
                activity.cameraFrame.setForeground(blackBackground);
                activity.pinTouchListener.restorePinPosition();
                activity.pinImage.bringToFront();
                activity.drawerHelper.setControlsEnabled(true);
                helpActive = false;
                MainActivity.firstRun = false;
                if (MainActivity.interstitialPending) {
                    MainActivity.interstitialPending = false;
                    LauncherHelper.showInterstitialAd(activity);
                }
                activity.pager.setSwipeEnabled(true);

                if (!MainActivity.transparent)
                    activity.cameraPreview.setVisibility(View.GONE);

            } catch (NullPointerException e) {
                CrashReporter.logException(e);
            }
        }
    };
}
