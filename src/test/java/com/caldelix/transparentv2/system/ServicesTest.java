/*
 * Tests the wallpaper screen, crash reporting and analytics. wallpaper replaces WallpaperManager's
 * service with a proxy that reports fixed size hints. crashReporting captures System.err to see
 * what is printed when reporting is off. analytics restarts the application so Google Analytics is
 * set up again, then reads its hits from the GAv4 log. The first two tests restore the globals
 * they change in finally blocks.
 */
package com.caldelix.transparentv2.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.graphics.Bitmap;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.launcher.Home;
import com.caldelix.transparentv2.launcher.MainActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.internal.zzf;
import com.splunk.mint.Mint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** The bundled wallpaper is set at the size the system asks for. */
    @Test
    public void wallpaper() {
        WallpaperManager manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Object globals = ReflectionHelpers.getStaticField(WallpaperManager.class, "sGlobals");
        Object service = ReflectionHelpers.getField(globals, "mService");
        // The proxy answers 300 for getWidthHint and 500 for any other call, the height hint
        // included.
        ReflectionHelpers.setField(globals, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWallpaperManager.class}, (proxy, method, args) -> method.getName().equals("getWidthHint") ? 300 : 500));
        try {
            WallPaper screen = Robolectric.buildActivity(WallPaper.class).setup().get();
            screen.findViewById(R.id.set_wallPaper).performClick();
            // The set button writes a 300 by 500 bitmap, then the screen finishes with RESULT_OK.
            Bitmap wallpaper = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
            assertEquals(300, wallpaper.getWidth());
            assertEquals(500, wallpaper.getHeight());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        } finally {
            // sGlobals is static and outlives the test, so the original service must be put back.
            ReflectionHelpers.setField(globals, "mService", service);
        }
    }

    /** An exception goes to Mint and to Crittercism, which the application started; with reporting off it is only printed. */
    @Test
    public void crashReporting() {
        // loggedExceptions is a static list, so clearing it keeps exceptions from other tests out
        // of the counts below.
        Mint.loggedExceptions.clear();
        Exception reported = new Exception("reported"), printed = new Exception("printed");
        CrashReporter.logException(reported);
        assertEquals(Collections.singletonList(reported), Mint.loggedExceptions);
        // The absence of "Must initialize" in this tag's log shows that the application set this
        // reporter up before the call.
        assertFalse(ShadowLog.getLogsForTag("Crittercism").toString().contains("Must initialize"));
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is swapped for a buffer to capture the printout; it and the flag are restored
        // in finally.
        System.setErr(new PrintStream(out));
        CrashReporter.reportingEnabled = false;
        try {
            CrashReporter.logException(printed);
        } finally {
            CrashReporter.reportingEnabled = true;
            System.setErr(err);
        }
        // The printout begins with the exception's toString, "java.lang.Exception: printed", and
        // Mint still holds only the first exception.
        assertTrue(out.toString().startsWith(printed.toString()));
        assertEquals(1, Mint.loggedExceptions.size());
    }

    /** The application's tracker sends MainActivity's screen view and trackEvent's event hit; the launcher has a Flurry session. */
    @Test
    public void analytics() throws Exception {
        // GA's singleton outlives each test's application here, so the application starts afresh.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(zzf.class, "zzQn", null);
        // onCreate must run after the static field is cleared so it sets analytics up against that
        // cleared state.
        app.onCreate();
        // Dry run keeps hits from being sent while they are still logged under GAv4.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        Home.start(false);
        assertTrue(FlurryAgent.isSessionActive());
        app.trackEvent("banner", "closed");
        Start.settle();
        String hits = ShadowLog.getLogsForTag("GAv4").toString();
        assertTrue(hits.contains("cd=" + MainActivity.class.getName()));
        assertTrue(hits.contains("t=screenview, tid=" + app.analyticsId));
        // The screen view carries the activity's class name as cd and analyticsId as tid; the
        // event shows up as ea=closed, ec=banner.
        assertTrue(hits.contains("ea=closed, ec=banner"));
    }
}
