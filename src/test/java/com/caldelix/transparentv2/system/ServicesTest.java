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

    /** Job 17: the bundled wallpaper is set at the size the system asks for. */
    @Test
    public void wallpaper() {
        WallpaperManager manager = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Object globals = ReflectionHelpers.getStaticField(WallpaperManager.class, "sGlobals");
        Object service = ReflectionHelpers.getField(globals, "mService");
        ReflectionHelpers.setField(globals, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWallpaperManager.class}, (proxy, method, args) -> method.getName().equals("getWidthHint") ? 300 : 500));
        try {
            WallPaper screen = Robolectric.buildActivity(WallPaper.class).setup().get();
            screen.findViewById(R.id.set_wallPaper).performClick();
            Bitmap wallpaper = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
            assertEquals(300, wallpaper.getWidth());
            assertEquals(500, wallpaper.getHeight());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        } finally {
            ReflectionHelpers.setField(globals, "mService", service);
        }
    }

    /** Job 19: an exception goes to Mint and Crittercism; with reporting off it is only printed. */
    @Test
    public void crashReporting() {
        Mint.loggedExceptions.clear();
        Exception reported = new Exception("reported"), printed = new Exception("printed");
        CrashReporter.logException(reported);
        assertEquals(Collections.singletonList(reported), Mint.loggedExceptions);
        assertFalse(ShadowLog.getLogsForTag("Crittercism").isEmpty());
        ShadowLog.clear();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        CrashReporter.reportingEnabled = false;
        try {
            CrashReporter.logException(printed);
        } finally {
            CrashReporter.reportingEnabled = true;
            System.setErr(err);
        }
        assertTrue(out.toString().startsWith(printed.toString()));
        assertEquals(1, Mint.loggedExceptions.size());
        assertTrue(ShadowLog.getLogsForTag("Crittercism").isEmpty());
    }

    /** Job 20: onCreate turns on GA activity reports; trackEvent sends an event hit. */
    @Test
    public void analytics() throws Exception {
        ReflectionHelpers.setStaticField(zzf.class, "zzQn", null);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        analytics.setDryRun(true);
        analytics.newTracker("UA-1").enableAutoActivityTracking(true);
        MainActivity home = Home.start(false).get();
        ((MyApplication) home.getApplication()).trackEvent("banner", "closed");
        Start.settle();
        String hits = ShadowLog.getLogsForTag("GAv4").toString();
        assertTrue(hits.contains("cd=" + MainActivity.class.getName()));
        assertTrue(hits.contains("ea=closed, ec=banner"));
    }
}
