/*
 * Checks which preferences the settings screen shows and what clicking them does. open builds
 * PrefsActivity with a "camera" extra. keys reports whether the launcher_default and transparent
 * preferences exist. otherHome installs a second home app and makes it the preferred handler of
 * the home intent. click performs a preference's click and returns the activity it started, or
 * null.
 */
package com.caldelix.transparentv2.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.launcher.Home;
import com.caldelix.transparentv2.launcher.MainActivity;
import com.caldelix.transparentv2.lockscreen.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    PrefsActivity p;
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    PrefsActivity open(boolean camera) {
        return p = Robolectric.buildActivity(PrefsActivity.class, new Intent().putExtra("camera", camera)).setup().get();
    }

    String keys(boolean camera) {
        open(camera);
        // Gives for example "true false" when launcher_default is present and transparent is
        // absent.
        return (p.findPreference("launcher_default") != null) + " " + (p.findPreference("transparent") != null);
    }

    void otherHome() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, Start.installApp("com.example.home", "Home", Intent.CATEGORY_HOME));
    }

    Intent click(String key) {
        p.findPreference(key).performClick(p.getPreferenceScreen());
        return shadowOf(p).getNextStartedActivity();
    }

    /** The screen follows default launcher and camera. */
    @Test
    public void screens() {
        Start.phone();
        // transparent follows only the camera extra, and launcher_default appears only once
        // another home app is preferred.
        assertEquals("false false", keys(false));
        assertEquals("false true", keys(true));
        otherHome();
        assertEquals("true false", keys(false));
        assertEquals("true true", keys(true));
    }

    /** Default launcher through FakeHome, change password, pin off, low-battery warning. */
    @Test
    public void prefs() throws Exception {
        Home.start(false);
        otherHome();
        open(true);
        Intent home = click("launcher_default");
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Choosing the default launcher fires a home intent and leaves FakeHome's component
        // disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(p, FakeHome.class)));
        Intent password = click("change_password");
        assertEquals(ChangePasswordActivity.class.getName(), password.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, password.getFlags());
        p.getPreferenceManager().getSharedPreferences().edit().putInt("pinX", 5).putInt("pinY", 5).commit();
        click("pin");
        int margin = (int) p.getResources().getDimension(R.dimen.pin_margin);
        assertEquals(margin, p.getPreferenceManager().getSharedPreferences().getInt("pinX", 0));
        // Tapping pin moves the saved position from 5, 5 back to the pin_margin dimension on both
        // axes.
        assertEquals(margin, p.getPreferenceManager().getSharedPreferences().getInt("pinY", 0));
        Start.battery(30);
        click("transparent");
        assertTrue(MainActivity.transparent);
        // At battery 30, transparency turns on without any toast.
        assertNull(ShadowToast.getLatestToast());
        click("transparent");
        Start.battery(29);
        click("transparent");
        // The second click toggles transparency again, so this third click tries to turn it on at
        // 29 and is refused with the toast; the limit lies between 29 and 30.
        assertEquals("Low battery, please charge to enable transparency", ShadowToast.getTextOfLatestToast());
    }
}
