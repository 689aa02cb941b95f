/*
 * Checks the launcher's options menu and the order in which the back button closes things. menu
 * clicks an item through the activity shadow, keeps the first intent it started and drains the
 * rest. banner opens the banner from the menu, clicks one of its children, runs the banner's fade
 * to its end by hand and returns whatever that click started. frames advances drawing of the decor
 * view by 1000 ms.
 */
package com.caldelix.transparentv2.launcher;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;
import com.caldelix.transparentv2.system.PrefsActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    MainActivity a;

    Intent menu(int id) {
        shadowOf(a).clickMenuItem(id);
        Intent i = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return i;
    }

    void frames() {
        Start.frames(a.getWindow().getDecorView(), 1000);
    }

    void fadeOut() {
        Animation fade = a.findViewById(R.id.banner_root).getAnimation();
        fade.getTransformation(0, new Transformation());
        // Time 0 then time 1000 runs a fade of at most 1000 ms past its end, after which the
        // banner root must be gone.
        fade.getTransformation(1000, new Transformation());
        assertNull(a.findViewById(R.id.banner_root));
    }

    Intent banner(int child) {
        menu(R.id.action_caldelix_ad);
        ((ViewGroup) a.findViewById(R.id.banner_root)).getChildAt(child).performClick();
        fadeOut();
        // Item id 0 is no real item; the call only collects the intent the banner child started,
        // or null if it started none.
        return menu(0);
    }

    /** The options menu starts its screens; the banner's buttons are tracked in Google Analytics. */
    @Test
    public void menu() throws Exception {
        a = Home.start(false).get();
        // The GAv4 tag's verbose lines must reach ShadowLog so that the hits can be read back
        // below.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        assertEquals(PrefsActivity.class.getName(), menu(R.id.action_prefernces).getComponent().getClassName());
        assertEquals(Settings.ACTION_SETTINGS, menu(R.id.action_Settings).getAction());
        Intent chooser = menu(R.id.action_wallpaper);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Rating opens the app's own store page through a market: URI.
        assertEquals("market://details?id=" + a.getPackageName(), menu(R.id.app_rate).getDataString());
        assertEquals("market://details?id=com.example.tools.batterysaver", banner(1).getDataString());
        assertEquals("market://details?id=com.example.rambooster", banner(2).getDataString());
        assertNull(banner(0));
        // Hits queued by the banner clicks must be delivered before the log is read.
        Start.settle();
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4"))
            if (l.msg.startsWith("Hit delivery requested"))
                hits.add(l.msg.replaceAll(".* ea=(.*?), ec=(.*?),.*", "$2 $1"));
        // Child 0 is the one that logs "closed" and starts nothing, which matches banner(0)
        // returning null above.
        assertEquals(asList("ysBanner com.example.tools.batterysaver", "ysBanner com.example.rambooster", "ysBanner closed"), hits);
        menu(R.id.help);
        assertTrue(HelpAnimationController.helpActive);
    }

    /** onBackPressed: hides the banner and collapses the drawer before a folder closes, then runs a pending refresh. */
    @Test
    public void backOrder() throws Exception {
        a = Home.start(false).get();
        ArrayList<FolderInfo> page = a.appPages.get(0);
        // The first cell now holds an extra app, so after refresh a click on page 0's first cell
        // opens a folder, as folderView shows below.
        page.get(0).items.add(page.get(1).items.get(0));
        a.cellManager.refresh();
        a.cellManager.pages.get(0)[0].performClick();
        menu(R.id.action_caldelix_ad);
        // Banner, drawer and folder are all open before the first back press.
        a.findViewById(R.id.handle_image).performClick();
        frames();
        a.onBackPressed();
        fadeOut();
        frames();
        // The first back press hides the banner and collapses the drawer but leaves the folder
        // open.
        assertEquals(PanelState.COLLAPSED, a.slidingLayout.getPanelState());
        assertNotNull(a.gridController.folderView);
        a.onBackPressed();
        // Only the second back press closes the folder.
        assertNull(a.gridController.folderView);
        MainActivity.pendingRefresh = true;
        a.onBackPressed();
        // With nothing left open, a back press uses up a pending refresh.
        assertFalse(MainActivity.pendingRefresh);
    }
}
