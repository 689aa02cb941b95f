/*
 * Robolectric tests of the home screen's drawer and overlays: the transparent camera mode and its
 * alpha, the battery cut-off, the drawer's toggles, sliders and shortcuts, and the movable pin.
 * Each test starts a MainActivity through home() and drives real views with click, touch and pin,
 * then checks prefs, system services and shadows. click takes the first recorded activity start
 * and discards the rest, so each click is judged only by its own starts. MainActivity's static
 * transparent and transparency fields outlive a single activity, so tests set or reset them
 * explicitly.
 */
package com.caldelix.transparentv2.launcher;

import static android.media.AudioManager.*;
import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.system.PrefsActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The activity under test; each home() call replaces it with a freshly started one.
     */
    MainActivity a;

    void home() throws Exception {
        a = Home.start(false).get();
    }

    View v(int id) {
        return a.findViewById(id);
    }

    /**
     * Returns the first activity the click started and empties the rest of the queue, so leftovers
     * cannot reach the next check.
     */
    Intent click(int id) {
        v(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return i;
    }

    /**
     * f is a fraction of the track between the paddings, so x = left padding + f × inner width.
     * Action 0 (DOWN) and then 1 (UP) are sent at that x, which moves the bar to the matching
     * progress.
     */
    void touch(int id, float f) {
        SeekBar bar = (SeekBar) v(id);
        float x = bar.getPaddingLeft() + f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        for (int act = 0; act < 2; act++) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, 1, 0));
    }

    /**
     * Every event carries the same down time and x 300; only the action and y vary.
     */
    void pin(long down, int action, int y) {
        a.pinImage.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 300, y, 0));
    }

    /**
     * Holding the finger down for a second of looper time lets the long-press delay pass before
     * any move. The down time is returned so the following events belong to the same gesture.
     */
    long longPress() {
        long down = SystemClock.uptimeMillis();
        pin(down, MotionEvent.ACTION_DOWN, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return down;
    }

    /** The drawer switch turns transparent mode on; the alpha bar sets the overlay, kept for the next start. */
    @Test
    public void transparentMode() throws Exception {
        home();
        click(R.id.toggle_transparent_switch);
        assertTrue(a.prefs.getBoolean("transparent", false));
        assertEquals(View.VISIBLE, a.cameraPreview.getVisibility());
        touch(R.id.camera_alpha_seekBar, .4f);
        // An alpha of .4 becomes a foreground alpha of .4 × 255 = 102.
        assertEquals(102, a.cameraFrame.getForeground().getAlpha());
        assertEquals(.4f, a.prefs.getFloat("alpha", 0), 0);
        // The static is zeroed, so after the restart 102 can only come from the saved "alpha"
        // pref.
        MainActivity.transparency = 0;
        home();
        assertEquals(102, a.cameraFrame.getForeground().getAlpha());
    }

    /** applyTransparency: at battery 15 the preview shows, at 14 it hides and notifies once. */
    @Test
    public void batteryThreshold() throws Exception {
        home();
        // The statics are set directly rather than through the switch, so applyTransparency is
        // tested on its own.
        MainActivity.transparent = true;
        MainActivity.transparency = .4f;
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // At a battery level of 15 the preview still shows.
        Start.battery(15);
        a.applyTransparency();
        assertEquals(View.VISIBLE, a.cameraPreview.getVisibility());
        assertEquals(102, a.cameraFrame.getForeground().getAlpha());
        assertEquals(0, shadowOf(nm).size());
        Start.battery(14);
        a.applyTransparency();
        assertEquals(View.GONE, a.cameraPreview.getVisibility());
        assertEquals(0, a.cameraFrame.getForeground().getAlpha());
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).contentIntent.isImmutable());
        // With the battery still at 14, a second call after cancelAll posts nothing, so the
        // warning appears only once.
        nm.cancelAll();
        a.applyTransparency();
        assertEquals(0, shadowOf(nm).size());
    }

    /** The drawer shows the device state (the speaker off in silent mode), toggles it, sets brightness and volume, and starts apps. */
    @Test
    public void drawer() throws Exception {
        ComponentName calc = Start.installApp("com.example.calc", "Calc", Intent.CATEGORY_APP_CALCULATOR);
        // Calc is also registered for SHOW_ALARMS, so the clock button has an activity to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(calc, new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS));
        home();
        AudioManager audio = a.getSystemService(AudioManager.class);
        // The ring volume is set to 5 before the drawer opens; the volume bar must show it.
        audio.setStreamVolume(STREAM_RING, 5, 0);
        click(R.id.handle_image);
        Start.frames(a.getWindow().getDecorView(), 1000);
        assertEquals(PanelState.EXPANDED, a.slidingLayout.getPanelState());
        assertEquals(5, ((SeekBar) v(R.id.volume_seekBar)).getProgress());
        assertEquals(128, ((SeekBar) v(R.id.bright_seekBar)).getProgress());

        click(R.id.lantern);
        // The torch camera is read from the "camera" field of the object stored as fakePreview's
        // tag.
        Camera camera = ReflectionHelpers.getField(a.drawerHelper.fakePreview.getTag(), "camera");
        assertEquals("torch", camera.getParameters().getFlashMode());
        click(R.id.lantern);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertEquals(false, v(R.id.lantern).getTag());

        assertTrue(click(R.id.calc).hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, click(R.id.clock).getAction());
        Intent settings = click(R.id.settings);
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("camera", false));

        click(R.id.wifi);
        assertFalse(a.getSystemService(WifiManager.class).isWifiEnabled());
        // Bluetooth is checked against its state before the click, so the test holds whichever
        // state it starts from.
        boolean bt = a.drawerHelper.bluetoothAdapter.isEnabled();
        click(R.id.bt);
        assertEquals(!bt, a.drawerHelper.bluetoothAdapter.isEnabled());
        click(R.id.speaker);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        // Going silent and then back to normal must restore the earlier ring volume of 5.
        click(R.id.speaker);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(STREAM_RING));
        click(R.id.lock);
        assertEquals(0, getInt(a.getContentResolver(), ACCELEROMETER_ROTATION));

        // A fifth of the bar gives a window brightness of .2 and a system brightness setting of .2
        // × 255 = 51.
        touch(R.id.bright_seekBar, .2f);
        assertEquals(.2f, a.getWindow().getAttributes().screenBrightness, .001);
        assertEquals(51, getInt(a.getContentResolver(), SCREEN_BRIGHTNESS));
        // Half the bar gives a ring volume of 4.
        touch(R.id.volume_seekBar, .5f);
        assertEquals(4, audio.getStreamVolume(STREAM_RING));
        click(R.id.handle_image);
        Start.frames(a.getWindow().getDecorView(), 1000);
        assertEquals(PanelState.COLLAPSED, a.slidingLayout.getPanelState());
        // The ringer is set to silent while the drawer is closed; reopening the drawer must
        // refresh the speaker tag to false and the volume bar to 0.
        audio.setRingerMode(RINGER_MODE_SILENT);
        click(R.id.handle_image);
        Start.frames(a.getWindow().getDecorView(), 1000);
        assertEquals(false, v(R.id.speaker).getTag());
        assertEquals(0, ((SeekBar) v(R.id.volume_seekBar)).getProgress());
    }

    /** A long press and drag moves the pin and keeps its place; pref "pin" off hides it. */
    @Test
    public void pinMoves() throws Exception {
        home();
        long down = longPress();
        pin(down, MotionEvent.ACTION_MOVE, 400);
        pin(down, MotionEvent.ACTION_UP, 400);
        // The pin is centred on the finger: each margin is the touch point minus half the pin's
        // size.
        int x = 300 - a.pinImage.getWidth() / 2, y = 400 - a.pinImage.getHeight() / 2;
        assertEquals(x, a.pinTouchListener.layoutParams.leftMargin);
        assertEquals(y, a.pinTouchListener.layoutParams.topMargin);
        assertEquals(x, a.prefs.getInt("pinX", 0));
        assertEquals(y, a.prefs.getInt("pinY", 0));
        a.prefs.edit().putBoolean("pin", false).commit();
        // With the "pin" pref off, restoring the position hides the pin instead of placing it.
        a.pinTouchListener.restorePinPosition();
        assertEquals(View.GONE, a.pinImage.getVisibility());
    }

    /** PinController: no move without a long press, nor at the status bar's height (10); a release clicks, a cancel doesn't. */
    @Test
    public void pinRules() throws Exception {
        home();
        int[] clicks = {0};
        a.pinImage.setOnClickListener(v -> clicks[0]++);
        int top = a.pinTouchListener.layoutParams.topMargin;
        long down = SystemClock.uptimeMillis();
        // Down, move and up without a long press leave the pin where it was, and the release
        // counts one click.
        pin(down, MotionEvent.ACTION_DOWN, 50);
        pin(down, MotionEvent.ACTION_MOVE, 400);
        pin(down, MotionEvent.ACTION_UP, 400);
        assertEquals(top, a.pinTouchListener.layoutParams.topMargin);
        pin(down, MotionEvent.ACTION_DOWN, 50);
        // A cancel after a plain down adds no click, so the count stays at 1.
        pin(down, MotionEvent.ACTION_CANCEL, 50);
        assertEquals(1, clicks[0]);
        // Nothing was moved, so no pinY has been saved.
        assertFalse(a.prefs.contains("pinY"));
        down = longPress();
        // At y 10 the move is refused; at 11 the pin follows, centred on the finger.
        pin(down, MotionEvent.ACTION_MOVE, 10);
        assertEquals(top, a.pinTouchListener.layoutParams.topMargin);
        pin(down, MotionEvent.ACTION_MOVE, 11);
        assertEquals(11 - a.pinImage.getHeight() / 2, a.pinTouchListener.layoutParams.topMargin);
    }
}
