/*
 * Covers the PIN lock screen, the PIN change screen and the two adapters behind them. type clicks
 * the keypad views tagged with each digit of the PIN and then idles. idle advances the main looper
 * in 20 ms slices, which lets posted work and animations run step by step. lockScreen draws with
 * native graphics and real draw traversals while the choreographer is paused. The finally block
 * turns real traversals off again because that setting is static and would carry over into later
 * tests.
 */
package com.caldelix.transparentv2.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.launcher.Home;
import com.caldelix.transparentv2.launcher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private static void type(MainActivity a, String pin) {
        for (char digit : pin.toCharArray())
            a.lockPager.findViewWithTag("" + digit).performClick();
        // 100 ms is long enough for the check that follows the fourth digit.
        idle(100);
    }

    private static void idle(int ms) {
        // 100 ms takes five slices; a value that isn't a multiple of 20 rounds up, so 30 takes
        // two.
        for (int time = 0; time < ms; time += 20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void screenOff(MainActivity a) {
        // A screen-off broadcast is what brings the lock back.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
    }

    /** The PIN lock screen, its window drawn frame by frame as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lockScreen() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // With the lock on and PIN 1234 saved before start, the launcher comes up locked.
            prefs.edit().putBoolean("lockScreen", true).putString("passValue", "1234").commit();
            MainActivity a = Home.start(false).get();
            // Marks the window visible so its view root draws frames.
            a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            View lock = a.findViewById(R.id.lock_page);
            assertNotNull(lock.findViewById(R.id.clock));
            type(a, "1243");
            // A wrong PIN vibrates for 500 ms, starts an animation on the circles and leaves the
            // fourth circle drawn from blue_circle.
            assertEquals(500, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            assertNotNull(lock.findViewById(R.id.circels).getAnimation());
            assertEquals(R.drawable.blue_circle,
                    shadowOf(((ImageView) lock.findViewById(R.id.circle4)).getDrawable()).getCreatedFromResId());
            type(a, "1234");
            idle(1000);
            // The right PIN removes the lock page once 1000 ms have passed, and the launcher's
            // pager is visible again.
            assertNull(a.findViewById(R.id.lock_page));
            assertEquals(View.VISIBLE, a.findViewById(R.id.view_pager).getVisibility());

            prefs.edit().putString("passValue", "0").commit();
            // The started-activity queue is cleared first, so the read below sees only the launch
            // caused by screen-off.
            shadowOf(a).clearNextStartedActivities();
            screenOff(a);
            // With passValue "0", screen-off opens ChangePasswordActivity instead of locking.
            assertEquals(ChangePasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertNull(a.findViewById(R.id.lock_page));

            prefs.edit().putString("passValue", "1234").commit();
            screenOff(a);
            // Restoring the PIN locks again and hides the pager until the PIN is typed.
            assertEquals(View.GONE, a.findViewById(R.id.view_pager).getVisibility());
            type(a, "1234");
            idle(1000);
            assertNull(a.findViewById(R.id.lock_page));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /** Four tapped digits become the PIN; delete drops the last, blank adds none. */
    @Test
    public void changePassword() {
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        GridView keypad = c.findViewById(R.id.keypad);
        // Cells map to keys 0→1, 1→2, 11→delete, 9→blank, 10→0, 4→5 and 8→9, so 1, 2, delete,
        // blank, 0, 5, 9 leaves "1059" after four digits.
        for (int cell : new int[]{0, 1, 11, 9, 10, 4, 8})
            keypad.performItemClick(null, cell, 0);
        assertEquals("1059", PreferenceManager.getDefaultSharedPreferences(c).getString("passValue", null));
        assertTrue(c.isFinishing());
    }

    private static String key(View cell) {
        // A text cell gives its text, an image cell gives "x" and any other view gives "?".
        return cell instanceof TextView ? "" + ((TextView) cell).getText() : cell instanceof ImageView ? "x" : "?";
    }

    /** KeypadAdapter's twelve cells, all at the given size, also when a cell of another key is handed back. */
    @Test
    public void keypadCells() {
        // Every cell must carry this very LayoutParams instance, which assertSame checks.
        AbsListView.LayoutParams size = new AbsListView.LayoutParams(40, 40);
        KeypadAdapter keypad = new KeypadAdapter(RuntimeEnvironment.getApplication(), size);
        String cells = "", recycled = "";
        for (int i = 0; i < keypad.getCount(); i++) {
            View cell = keypad.getView(i, null, null);
            assertSame(size, cell.getLayoutParams());
            cells += key(cell);
            // The view of the mirrored key 11 - i is passed as convertView, so position 0 gets the
            // image key's view and must still read "1".
            recycled += key(keypad.getView(i, keypad.getView(11 - i, null, null), null));
        }
        // Digits 1 to 9, then a blank at 9, 0 at 10 and the image key at 11.
        assertEquals("123456789 0x", cells);
        assertEquals(cells, recycled);
    }

    /** LockScreenPagerAdapter: the circles or the plain lock page first, the clock second. */
    @Test
    public void lockPages() {
        // A null manager is enough here because only getItem and getCount are called; the boolean
        // picks the circles page or the plain page.
        LockScreenPagerAdapter keypad = new LockScreenPagerAdapter(null, 2, true);
        LockScreenPagerAdapter plain = new LockScreenPagerAdapter(null, 2, false);
        assertTrue(keypad.getItem(0) instanceof CirclesFragment);
        assertTrue(keypad.getItem(1) instanceof ClockFragment);
        assertTrue(plain.getItem(0) instanceof LockScreenFragment);
        assertTrue(plain.getItem(1) instanceof ClockFragment);
        assertEquals(2, keypad.getCount());
    }
}
