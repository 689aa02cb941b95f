/*
 * Drives the first-run help tour and its interaction with an interstitial ad under Robolectric.
 * steps advances the main looper in 100 ms slices and records each change of the finger view's
 * tag, so the order of the tour's steps can be compared as a string. tap sends a down touch event
 * and an up touch event at point (1, 1) through dispatchTouchEvent. Both tests start the launcher
 * through Home.start and count shown ads through startAppAd.adsShown.
 */
package com.caldelix.transparentv2.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.caldelix.transparentv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static String steps(View finger) {
        // A null tag becomes the text "null" here.
        String tags = "" + finger.getTag();
        // 100 slices of 100 ms cover ten seconds of looper time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A tag is appended only when the string doesn't already end with it, so tags 0, 0, 1,
            // 1, 2 give "012".
            if (!tags.endsWith("" + finger.getTag()))
                tags += finger.getTag();
        }
        return tags;
    }

    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** The help tour's steps, "again" and "ok" (a second tap while they fade does nothing); an interstitial waits for its end. */
    @Test
    public void helpTour() throws Exception {
        ShadowChoreographer.setPaused(true);
        MainActivity a = Home.start(true).get();
        View finger = a.findViewById(R.id.finger);
        // A first run plays every step from 0 to 4.
        assertEquals("01234", steps(finger));
        LauncherHelper.showInterstitialAd(a);
        // The ad asked for during the tour is only marked pending, and adsShown stays 0 until the
        // tour ends.
        assertTrue(MainActivity.interstitialPending);
        tap(a.findViewById(R.id.help_btn_again));
        tap(a.findViewById(R.id.help_btn_again));
        // "41234" expects one replay from step 1 after step 4; the second "again" and the "ok"
        // fall while the buttons fade and are ignored.
        tap(a.findViewById(R.id.help_btn_ok));
        assertEquals("41234", steps(finger));
        assertTrue(HelpAnimationController.helpActive);
        assertEquals(0, a.startAppAd.adsShown);
        // This click ends the tour, and steps only lets the closing run out.
        a.findViewById(R.id.help_btn_ok).performClick();
        steps(finger);
        assertFalse(HelpAnimationController.helpActive);
        assertNull(a.findViewById(R.id.help_btn_ok));
        assertNull(a.findViewById(R.id.help_anim_header));
        // The pending interstitial is shown exactly once, after the tour, and both flags are
        // cleared.
        assertEquals(1, a.startAppAd.adsShown);
        assertFalse(MainActivity.interstitialPending);
        assertFalse(MainActivity.firstRun);
    }

    /** The 50th unlocked resume shows an interstitial, none before. */
    @Test
    public void interstitialEvery50thResume() throws Exception {
        ActivityController<MainActivity> home = Home.start(false);
        // Home.start is resume 1, so this loop covers resumes 2 to 49 and the next pause and
        // resume is the 50th.
        for (int resume = 2; resume < 50; resume++)
            home.pause().resume();
        assertEquals(0, home.get().startAppAd.adsShown);
        home.pause().resume();
        assertEquals(1, home.get().startAppAd.adsShown);
    }
}
