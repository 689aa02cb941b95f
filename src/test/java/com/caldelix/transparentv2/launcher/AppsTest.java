/*
 * Robolectric tests of the launcher's home screen: the first-run and saved grid layouts, the
 * layout file, what cells, dock and camera buttons start, uninstalling from a delete badge, and
 * the pager's wrap-around swipe. Each test gets a MainActivity from Home.start and inspects its
 * appPages model, its cellManager cells and the activity starts it recorded, read one at a time
 * through next. slots flattens the page model into one string per slot, so a whole layout can be
 * compared as a single list. broadcast and idle send package broadcasts and run the main looper,
 * so receiver work has happened before the asserts.
 */
package com.caldelix.transparentv2.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.system.WallPaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /**
     * The Robolectric application context, used for this app's package name and for the layout
     * file.
     */
    Context app = RuntimeEnvironment.getApplication();

    /**
     * One entry per FolderInfo in page order: the package of its first item, or "" for an empty
     * slot. A folder shows up only as its first item, and the 32 entries asserted in
     * firstRunBuildsDefaultLayout cover both pager pages.
     */
    public static List<String> slots(ArrayList<ArrayList<FolderInfo>> pages) {
        List<String> slots = new ArrayList<>();
        for (ArrayList<FolderInfo> page : pages)
            for (FolderInfo f : page)
                slots.add(f.items.isEmpty() ? "" : f.items.get(0).packageName);
        return slots;
    }

    /**
     * Installs nine extra launcher apps, com.example.z0 to z8, before the activity starts. That is
     * enough for the grid to spill onto a second page: z8 lands in slot 16 and the pager has two
     * pages.
     */
    static MainActivity twoPages(boolean firstRun) throws InterruptedException {
        for (int i = 0; i < 9; i++)
            Start.installApp("com.example.z" + i, "Z" + i, Intent.CATEGORY_LAUNCHER);
        return Home.start(firstRun).get();
    }

    /**
     * Every registered receiver's filter gets the "package" scheme first, because an IntentFilter
     * with no data scheme does not match an intent that carries a package: URI. The idle
     * afterwards lets the receivers' posted work run.
     */
    public static void broadcast(String action, String pkg) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            w.intentFilter.addDataScheme("package");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        idle();
    }

    /**
     * Pops the oldest recorded activity start, or null when there is none; tests use null to prove
     * that nothing was launched.
     */
    static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Runs the main looper one second ahead, including delayed messages due within that second.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first run detects the device, builds, saves and pages the default layout, offers the wallpaper, plays the help tour. */
    @Test
    public void firstRunBuildsDefaultLayout() throws Exception {
        MainActivity a = twoPages(true);
        List<String> s = slots(a.appPages);
        // The first three slots hold the names Photos, Calculator and Clock where a package name
        // would be, followed by this app and then mail.
        assertEquals(Arrays.asList("Photos", "Calculator", "Clock", app.getPackageName(), "com.example.mail"), s.subList(0, 5));
        // The last installed app comes first on the second page, followed by an empty slot.
        assertEquals(Arrays.asList("com.example.z8", ""), s.subList(16, 18));
        assertEquals(32, s.size());
        assertEquals(2, a.pager.getAdapter().getCount());
        // What the activity shows must equal, slot for slot, what it saved to the layout file.
        assertEquals(s, slots(LauncherHelper.loadLayout(app)));
        assertEquals(new ComponentName(app, WallPaper.class), next(a).getComponent());
        assertTrue(HelpAnimationController.helpActive);
        assertTrue(a.prefs.getBoolean("phoneCapable", false) && a.prefs.getBoolean("supportFlash", false));
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth(), a.prefs.getInt("pagerWidth", 0));
    }

    /** A later run loads the saved layout, adds the apps it lacks and offers no wallpaper. */
    @Test
    public void laterRunLoadsSavedLayout() throws Exception {
        // nCopies puts one shared empty FolderInfo in all 16 slots; only slot 0 gets its own
        // object below.
        ArrayList<FolderInfo> page = new ArrayList<>(Collections.nCopies(16, new FolderInfo()));
        page.set(0, new FolderInfo(new AppItem(null, "com.example.maps", "com.example.maps.Main", "Maps", false)));
        LauncherHelper.saveLayout(app, new ArrayList<>(Collections.singletonList(page)));
        MainActivity a = Home.start(false).get();
        // Maps keeps its saved slot 0, and the missing apps fill the next slots in order, up to an
        // empty slot 5.
        assertEquals(Arrays.asList("com.example.maps", app.getPackageName(), "com.example.mail", "com.example.music",
                "com.example.notes", ""), slots(a.appPages).subList(0, 6));
        assertNull(next(a));
        assertFalse(HelpAnimationController.helpActive);
    }

    /** Layout file: loadLayout reads back what saveLayout wrote, icons aside; a missing or broken file reads as null. */
    @Test
    public void layoutFileRoundTrip() throws Exception {
        // No layout has been saved yet, so the load yields null.
        assertNull(LauncherHelper.loadLayout(app));
        FolderInfo folder = new FolderInfo(new AppItem(new ColorDrawable(), "p", "p.Main", "P", false));
        // The second item uses the (String, null, int) constructor; its index 2 must survive the
        // round trip.
        folder.items.add(new AppItem("Clock", null, 2));
        folder.title = "Tools";
        LauncherHelper.saveLayout(app, new ArrayList<>(Collections.singletonList(new ArrayList<>(Arrays.asList(folder, new FolderInfo())))));
        ArrayList<FolderInfo> page = LauncherHelper.loadLayout(app).get(0);
        assertEquals("Tools", page.get(0).title);
        assertEquals("p.Main", page.get(0).items.get(0).label);
        assertEquals(2, page.get(0).items.get(1).index);
        assertTrue(page.get(1).items.isEmpty());
        // Overwrites the private file "cells" with a single byte, which loadLayout cannot read
        // back, so it returns null.
        try (FileOutputStream out = app.openFileOutput("cells", 0)) {
            out.write(7);
        }
        assertNull(LauncherHelper.loadLayout(app));
    }

    /** loadAppPages: slots fill whole pages of cellPerScreen; a page that is just full gets no empty page after it. */
    @Test
    public void fullPageGetsNoSecondPage() throws Exception {
        MainActivity a = Home.start(false).get();
        ArrayList<ArrayList<FolderInfo>> pages = new ArrayList<>();
        // Thirteen copies of one launcher app are passed in; the asserts require exactly one page
        // with no empty cell left.
        LauncherHelper.loadAppPages(a, Collections.nCopies(13, a.launcherApps.get(0)), pages);
        assertEquals(1, pages.size());
        assertEquals(-1, LauncherHelper.indexOfEmptyCell(pages.get(0)));
    }

    /** A cell starts its app or what its category finds; Photos falls back to an image picker; nothing found shows an interstitial. */
    @Test
    public void cellsLaunch() throws Exception {
        MainActivity a = Home.start(false).get();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Start.installApp("com.example.calc", "Calc", Intent.CATEGORY_APP_CALCULATOR);
        IntentFilter gallery = new IntentFilter(Intent.ACTION_MAIN);
        gallery.addCategory(Intent.CATEGORY_APP_GALLERY);
        pm.addIntentFilterForActivity(Start.installApp("com.example.gallery", "G", Intent.CATEGORY_LAUNCHER), gallery);
        IntentFilter picker = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        picker.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(Start.installApp("com.example.files", "F", Intent.CATEGORY_LAUNCHER), picker);
        // From here on, an intent that no installed activity resolves is not recorded. Clock (cell
        // 2) has no handler, so its click has to take the interstitial path.
        shadowOf(a.getApplication()).checkActivities(true);
        // Drops the starts recorded during startup, so next() sees only the clicks.
        shadowOf(a).clearNextStartedActivities();
        CustomCellView[] cells = a.cellManager.pages.get(0);
        cells[4].performClick();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), next(a).getComponent());
        cells[1].performClick();
        assertTrue(next(a).hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        cells[0].performClick();
        Intent photos = next(a);
        assertEquals(Intent.ACTION_GET_CONTENT, photos.getAction());
        assertEquals("image/*", photos.getType());
        cells[2].performClick();
        // Nothing is started for Clock, and exactly one interstitial is counted instead.
        assertNull(next(a));
        assertEquals(1, a.startAppAd.adsShown);
    }

    /** The dock dials, texts and browses, the drawer's camera button starts the camera or an interstitial; no dial without telephony. */
    @Test
    public void dockAndCameraShortcuts() throws Exception {
        MainActivity a = Home.start(false).get();
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.dock_phone).performClick();
        assertEquals(Intent.ACTION_DIAL, next(a).getAction());
        a.findViewById(R.id.dock_messages).performClick();
        assertTrue(next(a).hasCategory(Intent.CATEGORY_APP_MESSAGING));
        a.findViewById(R.id.dock_browser).performClick();
        assertTrue(next(a).hasCategory(Intent.CATEGORY_APP_BROWSER));
        // Before checkActivities is enabled the camera intent is recorded; after it is enabled no
        // activity resolves it, so the second click shows the interstitial.
        a.findViewById(R.id.cam).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, next(a).getAction());
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.cam).performClick();
        assertEquals(1, a.startAppAd.adsShown);
        // commit() writes synchronously, so the next Home.start already reads phoneCapable as
        // false and builds the dock without a phone button.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("phoneCapable", false).commit();
        a = Home.start(false).get();
        assertNull(a.findViewById(R.id.dock_phone));
        assertNotNull(a.findViewById(R.id.dock_messages));
    }

    /** In edit mode a user app's delete badge asks to delete its package; the removal broadcast empties its cell. */
    @Test
    public void uninstallFromBadge() throws Exception {
        MainActivity a = Home.start(false).get();
        shadowOf(a).clearNextStartedActivities();
        CustomCellView[] cells = a.cellManager.pages.get(0);
        // A long press on the mail cell enters edit mode; idle lets the posted badge updates run.
        cells[4].performLongClick();
        idle();
        // Photos in cell 0 gets no delete badge, while the user app in cell 4 does.
        assertEquals(View.GONE, cells[0].deleteIcon.getVisibility());
        assertEquals(View.VISIBLE, cells[4].deleteIcon.getVisibility());
        cells[4].deleteIcon.performClick();
        Intent delete = next(a);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mail", delete.getDataString());
        // The package is removed from the shadow package manager before the broadcast, so the
        // launcher finds it gone when it reacts.
        shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        assertEquals("", slots(a.appPages).get(4));
        assertTrue(cells[4].isEmpty);
    }

    /** Swiping past the last page comes round to the first, and past the first back to the last. */
    @Test
    public void swipePastEdgeWraps() throws Exception {
        MainActivity a = twoPages(false);
        // The pager starts on the last page; the frames let the scroll and layout settle before
        // the drags.
        a.pager.setCurrentItem(1);
        Start.frames(a.getWindow().getDecorView(), 1000);
        for (int page : new int[]{0, 1}) {
            assertTrue(a.pager.beginFakeDrag());
            // First a leftward drag from the last page, which must wrap to page 0; then a
            // rightward drag from page 0, which must wrap back to page 1.
            a.pager.fakeDragBy(page == 0 ? -100 : 100);
            a.pager.endFakeDrag();
            Start.frames(a.getWindow().getDecorView(), 1000);
            assertEquals(page, a.pager.getCurrentItem());
        }
    }
}
