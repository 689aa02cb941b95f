/*
 * Tests how package add and remove broadcasts change the launcher's app slots. Changes go either
 * to the running activity's appPages or to the layout that LauncherHelper stores. stored reads the
 * saved layout and flattens it with AppsTest.slots into one package name per slot, "" for a free
 * slot. The tests compare slots by index.
 */
package com.caldelix.transparentv2.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.launcher.AppsTest;
import com.caldelix.transparentv2.launcher.Home;
import com.caldelix.transparentv2.launcher.LauncherHelper;
import com.caldelix.transparentv2.launcher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {

    /**
     * The field is set per test instance, after Robolectric has built that test's application.
     */
    Context app = RuntimeEnvironment.getApplication();

    List<String> stored() {
        return AppsTest.slots(LauncherHelper.loadLayout(app));
    }

    /** An installed app goes into the first free slot of the running launcher, or else of the stored layout. */
    @Test
    public void installFillsFirstFreeSlot() throws Exception {
        ActivityController<MainActivity> home = Home.start(false);
        Start.installApp("com.example.new", "New", Intent.CATEGORY_LAUNCHER);
        AppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
        // Slot 8 is the first free slot of the starting layout.
        assertEquals("com.example.new", AppsTest.slots(home.get().appPages).get(8));
        home.pause().stop().destroy();
        Start.installApp("com.example.later", "Later", Intent.CATEGORY_LAUNCHER);
        AppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.later");
        // With the activity destroyed, the next install goes into the stored layout at slot 9, the
        // free slot after the one just filled.
        assertEquals("com.example.later", stored().get(9));
    }

    /** Receiver: no stored layout or no data changes nothing; a package without a launch activity is not added; a removal while the launcher is not running updates the stored layout. */
    @Test
    public void receiverRules() throws Exception {
        Start.installApp("com.example.new", "New", Intent.CATEGORY_LAUNCHER);
        AppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
        // Before any launcher run there is no stored layout, so the added package isn't saved
        // anywhere.
        assertNull(LauncherHelper.loadLayout(app));
        ActivityController<MainActivity> home = Home.start(false);
        // An intent with no data names no package and must change nothing.
        new PackageChangesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(app.getPackageManager()).installPackage(service);
        AppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.service");
        // A package with no launcher activity leaves slot 9 empty.
        assertEquals("", AppsTest.slots(home.get().appPages).get(9));
        home.pause().stop().destroy();
        MainActivity.pendingRefresh = false;
        AppsTest.broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        assertEquals("", stored().get(4));
        // With the launcher gone, removing the mail app clears slot 4 of the stored layout and
        // sets pendingRefresh.
        assertTrue(MainActivity.pendingRefresh);
    }
}
