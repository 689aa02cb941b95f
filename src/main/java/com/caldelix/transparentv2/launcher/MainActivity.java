/*
 * Runs a home-screen launcher. On create it reads saved device settings, builds or restores the
 * pages of app folders, and wires a pager of pages, a sliding drawer, a camera preview behind the
 * grid and an optional PIN lock screen, then finishes setup on a background thread. Static fields
 * hold settings and flags shared with other launcher classes, such as grid size, drag and edit
 * state and pendingRefresh. Lifecycle, back and drag callbacks route to DragController,
 * CellManager and LauncherHelper, and the layout is saved on stop and after each drag. While
 * locked is true most navigation is blocked, and PIN keys feed getInputPass until four digits are
 * checked.
 */
package com.caldelix.transparentv2.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ironsource.mobilcore.MobileCore;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.viewpagerindicator.CirclePageIndicator;
import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.lockscreen.ChangePasswordActivity;
import com.caldelix.transparentv2.lockscreen.CirclesFragment;
import com.caldelix.transparentv2.lockscreen.LockScreenPagerAdapter;
import com.caldelix.transparentv2.system.CrashReporter;
import com.caldelix.transparentv2.system.MyApplication;
import com.caldelix.transparentv2.system.PrefsActivity;
import com.caldelix.transparentv2.system.ScreenReceiver;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

    /**
     * Process-wide flags read and set from other classes. skipReset keeps the pager on its page
     * through one onResume, which then clears it.
     */
    public static boolean
            dragActive = false,
            skipReset = false,
            bannerShown = false,
            transparent;

    public static boolean editMode, interstitialPending;

    /**
     * Grid geometry shared with the cell classes. pagerWidth is the display width saved on first
     * run. cellWidth and cellHeight are read from prefs only once pagerWidth is stored.
     */
    public static int
            pagerWidth,
            cellPerScreen,
            cellWidth,
            cellHeight,
            gridColumns;

    /**
     * Device capabilities detected on first run and cached in prefs. pendingRefresh asks the next
     * resume, back press or restart to refresh the cells.
     */
    public static boolean
            firstRun,
            portrait,
            supportCamera,
            pendingRefresh = false;

    /**
     * Saved alpha fraction from prefs, scaled to 0–255 for the camera frame foreground in
     * applyTransparency.
     */
    static float transparency;

    public PageAdapter pagerAdapter;
    public CellManager cellManager;
    /**
     * Pages of folders. If the first folder on page 0 has no items, loadApps rebuilds a default
     * layout.
     */
    public ArrayList<ArrayList<FolderInfo>> appPages;
    public DragController gridController;
    public List<ResolveInfo> launcherApps;
    public ViewPager lockPager;

    Context context;
    SharedPreferences prefs;
    PackageManager packageManager;

    /**
     * True while the PIN lock pager covers the home screen. showLockScreen sets it, and only a
     * correct PIN clears it.
     */
    boolean locked;
    int orientation;
    boolean phoneCapable;
    boolean supportFlash;

    /**
     * Counts unlocked resumes and is reset to 0 when it reaches 50.
     */
    private int resumeCount;

    MyViewPager pager;
    FrameLayout cameraFrame;
    LinearLayout stripBar;
    CameraPreview cameraPreview;
    SlidingUpPanelLayout slidingLayout;
    CirclePageIndicator pageIndicator;
    DrawerController drawerHelper;
    ImageView pinImage;
    PinController pinTouchListener;
    View headerView, footerView, dockView, contentLayout;

    StartAppAd startAppAd = new StartAppAd(this);
    final String mobileCoreKey = "MOBILECORE_KEY_PLACEHOLDER";

    final String startAppId = "STARTAPP_ID_PLACEHOLDER";
    final String startAppDevId = "STARTAPP_DEV_ID_PLACEHOLDER";


    final String bannerTag = "ysBanner";

    /**
     * Allows at most one low-battery notice per activity instance.
     */
    private boolean lowBatteryNotified;
    private BroadcastReceiver screenReceiver = null;

    /**
     * Digits entered on the lock screen, at most four. They are cleared after each check, on
     * restart while locked, and in checkLockScreen.
     */
    StringBuilder passInput = new StringBuilder();

    /**
     * Background setup started at the end of onCreate, so pagerAdapter, gridController, pinImage
     * and pinTouchListener must already be assigned. It syncs the drag controller's page count,
     * attaches the pin and drag listeners and registers the screen on/off receiver.
     */
    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            LauncherHelper.refreshApps(MainActivity.this, packageManager, appPages);
            gridController.pageCount = pagerAdapter.pageCount;
            pinImage.setOnTouchListener(pinTouchListener);
            findViewById(android.R.id.content).setOnDragListener(dragListener);
            registerScreenReceiver();

        }
    };
    /**
     * Used by reloadApps to refresh the app lists off the main thread.
     */
    Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            LauncherHelper.refreshApps(MainActivity.this, packageManager, appPages);
        }
    };

    /**
     * Posted to the pager's queue by refreshPager. It brings the drag controller's and adapter's
     * page counts in line with appPages before the cells reset.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            gridController.pageCount = appPages.size();
            pagerAdapter.setPageCount(appPages.size());
            cellManager.reset();
        }
    };


    /**
     * Drag listener on the content root. A drop and an exit of the area both finish an active drag
     * at the event position and return false. DRAG_LOCATION has no break and falls into default,
     * so location, start and all other events return true.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean consumed = false;
            Log.d("edgePager", LauncherHelper.transitionName(event.getAction()) + "  x:  " + event.getX() + " y: " + event.getY());

            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    if (dragActive) {
                        gridController.finishDrag(event.getX(), event.getY());
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (dragActive) {
                        gridController.finishDrag(event.getX(), event.getY());
                    }
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Location updates are passed on only while no page scroll is running.
                    if (!gridController.pageScrolling) {
                        gridController.onDragEvent(event);
                    }
                default:
                    consumed = true;
                    break;
            }
            return consumed;
        }
    };


    /**
     * Order matters here. Settings load before apps because loadSettings may fill appPages and
     * sets portrait and phoneCapable, which pick the orientation and layout below. The pager,
     * drawer and pin views must exist before the lock screen or help starts, and before
     * initRunnable runs.
     */
    @SuppressWarnings("all")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            GoogleAnalytics.getInstance(context).enableAutoActivityReports(getApplication());

        StartAppSDK.init(this, startAppId, startAppDevId, false);
        MobileCore.init(this, mobileCoreKey, MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
        ((MyApplication) getApplication()).setMainActivity(this);
        // Fills prefs with the XML defaults without overwriting stored values. A missing resource
        // is logged and startup continues.
        try {
            PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        } catch (Resources.NotFoundException e2) {
            CrashReporter.logException(e2);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        packageManager = this.getPackageManager();
        loadSettings();
        loadApps();

        cellManager = new CellManager(this);
        gridController = new DragController(this);
        setRequestedOrientation(orientation);
        if (phoneCapable)
            setContentView(R.layout.main_layout);
        else
            setContentView(R.layout.main_layout_no_call);
        pager = (MyViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new PageAdapter(this.getSupportFragmentManager(), appPages.size());
        pager.setAdapter(pagerAdapter);
        // Keeps up to 15 pages on each side of the current one alive.
        pager.setOffscreenPageLimit(15);

        stripBar = (LinearLayout) findViewById(R.id.strip_bar);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Without a camera flash, the lantern view is removed from the drawer.
        if (!supportFlash) {
            View lantern = slidingLayout.findViewById(R.id.lantern);
            slidingLayout.removeView(lantern);
        }

        cameraFrame = (FrameLayout) findViewById(R.id.camera_preview);

        cameraPreview = new CameraPreview(context, false);

        cameraFrame.addView(cameraPreview);

        drawerHelper = new DrawerController(this, prefs, packageManager, slidingLayout, supportFlash, supportCamera);

        pinImage = (ImageView) findViewById(R.id.pin);
        pinTouchListener = new PinController(pinImage, prefs);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        pageIndicator.setOnPageChangeListener(pageChangeListener);
        pageIndicator.setViewPager(pager);
        // Faded while a folder is open.
        headerView = pageIndicator;
        footerView = stripBar;
        dockView = pinImage;
        contentLayout = findViewById(R.id.pager_container);

        // With the lock preference set, the lock pager covers the screen from the start and the
        // keyguard is dismissed. The help tour runs here only when unlocked on first run.
        if (prefs.getBoolean("lockScreen", false)) {
            showLockScreen();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else if (firstRun) {
            new HelpAnimationController(this);
        }

        new Thread(initRunnable).start();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // The help animation repeats on every restart until the tour's end clears firstRun.
        if (firstRun) {
            new HelpAnimationController(this);
        }
        // Apps reload on each restart. Transparency and a pending refresh are applied only when
        // unlocked; a locked screen just discards partial PIN input.
        reloadApps();
        if (!locked) {
            if (supportCamera)
                applyTransparency();
            if (pendingRefresh) {
                cellManager.refresh();
                pendingRefresh = false;
            }
        } else {
            passInput.delete(0, passInput.length());
        }
        pinTouchListener.restorePinPosition();
    }

    /**
     * Below Ice Cream Sandwich, analytics activity reports are sent by hand; on newer versions
     * onCreate enabled automatic reports.
     */
    @Override
    public void onStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    /**
     * Every failure here is logged instead of thrown. When locked, it only notifies the lock
     * pager's adapter. Otherwise it counts toward an interstitial, hides any banner, and resets
     * folder, pager and drawer state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            startAppAd.onResume();
            if (!locked) {
                resumeCount++;
                // The interstitial shows on the 50th unlocked resume, then the count starts over.
                if (resumeCount == 50) {
                    resumeCount = 0;
                    LauncherHelper.showInterstitialAd(this);
                }
                if (bannerTag != null && findViewById(R.id.banner_root) != null)
                    hideBanner(false);
                // An open folder is refreshed if a refresh is pending, otherwise closed. With no
                // folder, the pager returns to page 0 unless skipReset was set.
                if (gridController.folderView != null) {
                    if (pendingRefresh) {
                        ((CellAdapter) gridController.folderView.grid.getAdapter()).notifyDataSetChanged();
                        gridController.folderView.refresh();
                        cellManager.refresh();
                        pendingRefresh = false;
                    } else {
                        gridController.folderView.collapse(this);
                    }
                } else {
                    if (!skipReset) {
                        pager.setCurrentItem(0);
                    }
                }
                // skipReset lasts for a single resume only.
                skipReset = false;
                if (slidingLayout != null)
                    if (slidingLayout.getPanelState().equals(PanelState.EXPANDED))
                        slidingLayout.setPanelState(PanelState.COLLAPSED);

            } else {
                ((ViewPager) findViewById(R.id.lock_page)).getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    /**
     * The layout is written on every stop, and an expanded drawer is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (slidingLayout.getPanelState().equals(PanelState.EXPANDED))
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        LauncherHelper.saveLayout(getApplication(), appPages);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Clears the application's reference to this activity and unregisters the receiver from
     * initRunnable. The null check covers a destroy before that background step has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((MyApplication) getApplication()).setMainActivity(null);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while locked or while help is shown. Otherwise, in order: hide the
        // banner, collapse an expanded drawer, refresh or close an open folder, or else run a
        // pending refresh or reload apps.
        if (!(locked) && !HelpAnimationController.helpActive) {
            if (bannerTag != null && findViewById(R.id.banner_root) != null)
                hideBanner(false);

            if (slidingLayout.getPanelState().equals(PanelState.EXPANDED)) {
                slidingLayout.setPanelState(PanelState.COLLAPSED);
            } else if (gridController.folderView != null) {
                if (pendingRefresh) {
                    ((CellAdapter) gridController.folderView.grid.getAdapter()).notifyDataSetChanged();
                    gridController.folderView.refresh();
                    cellManager.refresh();
                    pendingRefresh = false;
                } else {
                    gridController.folderView.collapse(this);
                }
            } else {
                if (pendingRefresh) {
                    pendingRefresh = false;
                    cellManager.refresh();
                } else
                    reloadApps();
            }
        }
    }

    /**
     * Returning true consumes the key: every key while help runs, and the menu key while locked.
     * Anything else gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (HelpAnimationController.helpActive)
            return true;
        else return (locked && keyCode == KeyEvent.KEYCODE_MENU) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The ad item inflates the banner layout into root, and hideBanner later removes it. Every
     * item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_prefernces:
                Intent prefIntent = new Intent(this, PrefsActivity.class);
                startActivity(prefIntent);
                break;
            case R.id.action_Settings:
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
            case R.id.action_wallpaper:
                Intent i = new Intent(Intent.ACTION_SET_WALLPAPER);
                startActivity(Intent.createChooser(i, "Select Wallpaper"));
                break;
            case R.id.action_caldelix_ad:
                LayoutInflater.from(this).inflate(R.layout.banner, (ViewGroup) findViewById(R.id.root));
                break;
            case R.id.help:
                new HelpAnimationController(this);
                break;
            case R.id.app_rate:
                LauncherHelper.openPlayStore(this, getPackageName());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries every launchable activity, then uses appPages from loadSettings or from the saved
     * layout. If neither yields one, or page 0's first folder is empty, a default layout is built
     * from the query, saved, and the wallpaper set. The check expects at least one page holding
     * one folder.
     */
    private void loadApps() {

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherApps = packageManager.queryIntentActivities(i, 0);

        if (appPages == null)
            appPages = LauncherHelper.loadLayout(getApplication());

        // if no apps on folder 0 create default layout
        if (appPages == null || appPages.get(0).get(0).items.size() == 0) {
            appPages = new ArrayList<>();
            LauncherHelper.loadAppPages(this, launcherApps, appPages);
            LauncherHelper.saveLayout(getApplication(), appPages);
            LauncherHelper.setWallpaper(this);
        }

    }

    /**
     * A heightStatus of 0 means nothing was saved yet: capabilities and display width are detected
     * and written by saveSettings, which stores heightStatus 10. A stored status with pagerWidth
     * -1 also counts as first run and loads the layout from the "cells" file before detecting.
     * Otherwise every capability comes from prefs, defaulting to true, along with the cell size.
     */
    private void loadSettings() {

        cellPerScreen = getResources().getInteger(R.integer.cell_per_screen);
        gridColumns = getResources().getInteger(R.integer.grid_columns);
        if (prefs.getInt("heightStatus", 0) == 0) {
            firstRun = true;
            portrait = LauncherHelper.isPortrait(this);
            phoneCapable = LauncherHelper.hasTelephony(this);
            supportCamera = LauncherHelper.hasCamera(packageManager);
            supportFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            pagerWidth = getWindowManager().getDefaultDisplay().getWidth();
            saveSettings();
        } else {
            pagerWidth = prefs.getInt("pagerWidth", -1);
            if (pagerWidth == -1) {
                firstRun = true;
                appPages = LauncherHelper.loadLayoutFile("cells", getApplication());
                pagerWidth = getWindowManager().getDefaultDisplay().getWidth();
                portrait = LauncherHelper.isPortrait(this);
                phoneCapable = LauncherHelper.hasTelephony(this);
                supportCamera = LauncherHelper.hasCamera(packageManager);
                supportFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                saveSettings();
            } else {
                portrait = prefs.getBoolean("portrait", true);
                phoneCapable = prefs.getBoolean("phoneCapable", true);
                supportCamera = prefs.getBoolean("supportCamera", true);
                supportFlash = prefs.getBoolean("supportFlash", true);
                cellWidth = prefs.getInt("cell_width", 0);
                cellHeight = prefs.getInt("cell_height", 0);
            }
        }
        transparent = prefs.getBoolean("transparent", false);
        transparency = prefs.getFloat("alpha", 0);
        // portrait picks the fixed orientation that onCreate requests.
        orientation = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Writes the detected values with apply(), so the write finishes asynchronously. The cell size
     * is not stored here.
     */
    private void saveSettings() {
        prefs.edit().putInt("pagerWidth", pagerWidth).
                putInt("heightStatus", 10).
                putBoolean("portrait", portrait).
                putBoolean("phoneCapable", phoneCapable).
                putBoolean("supportCamera", supportCamera).putBoolean("supportFlash", supportFlash).apply();
    }


    final String pagerWidthKey = "pagerWidth",
            portraitKey = "portrait",
            phoneCapableKey = "phoneCapable",
            supportCameraKey = "supportCamera",
            supportFlashKey = "supportFlash",
            heightStatusKey = "heightStatus",
            cellWidthKey = "cell_width",
            cellHeightKey = "cell_height";


    /**
     * Shows the camera preview behind the grid only when transparency is on and the first battery
     * value is at least 15. Below that, the preview and drawer stay gone and a notice is posted
     * once. The foreground alpha is the saved fraction times 255, truncated, so 0.5 gives 127.
     * When transparency is off, alpha is 0 and visibility is GONE.
     */
    void applyTransparency() {
        float transparency = 0;
        int visibility = View.GONE;
        if (transparent) {
            if (LauncherHelper.batteryLevelAndStatus(context)[0] < 15) {
                notifyLowBattery();
            } else {
                transparency = MainActivity.transparency;
                visibility = View.VISIBLE;
            }
        }
        cameraPreview.setVisibility(visibility);
        cameraFrame.getForeground().setAlpha((int) (transparency * 255));
        drawerHelper.setDrawerVisibility(this, visibility);
    }


    private void notifyLowBattery() {
        // The flag is set before the notice is built, so after a failure only one toast is shown
        // and nothing is retried.
        if (!lowBatteryNotified) {
            try {
                lowBatteryNotified = true;
                Notification noti = new NotificationCompat.Builder(this)
                        .setContentTitle("transparent")
                        .setContentText("Low battery, please charge to enable transparency")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                        .build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(0, noti);
            } catch (NullPointerException e) {
                CrashReporter.logException(e);
                Toast.makeText(this, "Low battery, please charge to enable transparency", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts a new thread running reloadRunnable on each call.
     */
    public void reloadApps() {
        new Thread(reloadRunnable).start();
    }

    /**
     * Does nothing before the pager exists; otherwise it defers refreshRunnable to the pager's
     * message queue.
     */
    public void refreshPager() {
        if (pager != null)
            pager.post(refreshRunnable);
    }

    /**
     * Called by gridController when a drag ends: the layout is saved and the cells refreshed.
     */
    public void onDragEnded() {
        LauncherHelper.saveLayout(getApplication(), appPages);
        cellManager.refresh();
    }

    public void bottomDrawerClick(View v) {
        if (!HelpAnimationController.helpActive)
            drawerHelper.bottomDrawerClick(v);
    }


    public void stripClicked(View v) {
        LauncherHelper.launchShortcut(this, v);
    }


    public void openBanner(View v) {
        int resId = v.getId();
        // banner_x closes the banner and logs "closed". The other buttons log the package, open
        // the store, then hide with storeOpened true so "closed" is not also logged.
        if (resId == R.id.banner_x) {
            hideBanner(false);
        } else {
            // banner_battery maps to one package and every other button to the other.
            String packageName = (resId == R.id.banner_battery ? "com.example.tools.batterysaver" : "com.example.rambooster");
            ((MyApplication) getApplication()).trackEvent(bannerTag, packageName);
            LauncherHelper.openPlayStore(this, packageName);
            hideBanner(true);
        }
    }

    /**
     * storeOpened true skips the "closed" event. The view is removed from root only after the fade
     * ends, so it stays visible during the animation.
     */
    private void hideBanner(boolean storeOpened) {
        if (!storeOpened)
            ((MyApplication) getApplication()).trackEvent(bannerTag, "closed");
        final View banner = findViewById(R.id.banner_root);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                ((ViewGroup) findViewById(R.id.root)).removeView(banner);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        });
        banner.startAnimation(fadeOut);
    }

    /**
     * Toggles the drawer: expanded becomes collapsed, and any other state becomes expanded.
     */
    public void openPanel(View v) {
        if (slidingLayout.getPanelState().equals(PanelState.EXPANDED))
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        else
            slidingLayout.setPanelState(PanelState.EXPANDED);
    }

    /**
     * Uses gridController.folderView directly, so a folder must be open.
     */
    public void editFolder(View v) {
        gridController.folderView.startRename();
    }


    // Wraps around from the last page to the first and back when the user drags past the edge.
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // The last two scroll states seen while on an edge page.
        private int lastState, currentState;

        @Override
        public void onPageScrollStateChanged(int state) {
            int pageIndex = pager.getCurrentItem();
            if (pageIndex == pagerAdapter.pageCount - 1 || pageIndex == 0) {
                lastState = currentState;
                currentState = state;
                // State 1 followed by 0 is a drag that went straight to idle, so the drag past the
                // edge did not change page. With 5 pages, such a drag on page 4 jumps to 0, and on
                // page 0 jumps to 4.
                if (lastState == 1 && currentState == 0) {
                    pager.setCurrentItem(pageIndex == 0 ? pagerAdapter.pageCount - 1 : 0);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
        }
    };


    /**
     * Acts only when the lock preference is on. It turns off system lock sounds and dismisses the
     * keyguard. If already locked, it clears partial input. Otherwise it shows the lock screen, or
     * opens ChangePasswordActivity while passValue still equals its default "0".
     */
    public void checkLockScreen() {
        if (prefs.getBoolean("lockScreen", false)) {
            Settings.System.putInt(this.getContentResolver(), "lockscreen_sounds_enabled", 0);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            if (locked) {
                passInput.delete(0, passInput.length());
            } else {
                if ("0".equals(prefs.getString("passValue", "0")))
                    startActivity(new Intent(this, ChangePasswordActivity.class));
                else
                    showLockScreen();
            }
        }
    }

    /**
     * Hides the drawer handle and controls and goes fullscreen. It then reuses or creates the lock
     * pager with a fresh two-page adapter, adds it to root only when it has no parent, and opens
     * page 1. Home views are hidden only once pager exists. A null reference stops the remaining
     * steps and prints a stack trace.
     */
    private void showLockScreen() {
        try {
            slidingLayout.findViewById(R.id.handle_image).setVisibility(View.GONE);
            drawerHelper.setControlsEnabled(false);
            setFullscreen(true);

            if (lockPager == null) {
                lockPager = new ViewPager(this);
                lockPager.setId(R.id.lock_page);
                lockPager.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_scr));
            }
            lockPager.setAdapter(new LockScreenPagerAdapter(getSupportFragmentManager(), 2, true));
            if (lockPager.getParent() == null)
                ((ViewGroup) findViewById(R.id.root)).addView(lockPager,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lockPager.setCurrentItem(1);
            locked = true;
            if (pager != null) {
                pager.setVisibility(View.GONE);
                stripBar.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
                slidingLayout.setEnabled(false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    // Collects the PIN digits; after the fourth one the code is checked and the lock screen removed or reset.
    public void getInputPass(View v) {
        // A key pressed while four digits wait for their check is ignored.
        if (passInput.length() == 4)
            return;
        // The key view's tag holds its digit.
        passInput.append(v.getTag());
        int length = passInput.length();
        // Lights the circle for the current digit count on the first lock page and returns its
        // view, which the failure branch uses for the shake.
        final View circleView = ((CirclesFragment) ((LockScreenPagerAdapter) lockPager.getAdapter()).fragments.get(0)).highlightCircle(length);
        if (length == 4) {
            // The check runs 100 ms later, and the length guard above blocks keys in the meantime.
            circleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On success, the lock pager fades out and is removed from root when its fade
                    // ends, while the home pager fades in and the drawer, strip and indicator
                    // return.
                    if (LauncherHelper.checkPassword(prefs, passInput)) {
                        locked = false;
                        slidingLayout.setEnabled(true);
                        Animation out = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                        Animation in = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        setFullscreen(false);
                        out.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                ((ViewGroup) MainActivity.this.findViewById(R.id.root)).removeView(lockPager);
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }
                        });
                        lockPager.startAnimation(out);
                        pager.setVisibility(View.VISIBLE);
                        pager.startAnimation(in);
                        stripBar.setVisibility(View.VISIBLE);
                        slidingLayout.findViewById(R.id.handle_image).setVisibility(View.VISIBLE);
                        drawerHelper.setControlsEnabled(true);
                        pageIndicator.setVisibility(View.VISIBLE);
                    } else {
                        // On failure, the device vibrates for 500 ms, the circles shake and all
                        // four are reset.
                        LauncherHelper.vibrate(context, 500);
                        circleView.findViewById(R.id.circels).startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_circles));
                        ((ImageView) (circleView.findViewById(R.id.circle1))).setImageResource(R.drawable.blue_circle);
                        ((ImageView) (circleView.findViewById(R.id.circle2))).setImageResource(R.drawable.blue_circle);
                        ((ImageView) (circleView.findViewById(R.id.circle3))).setImageResource(R.drawable.blue_circle);
                        ((ImageView) (circleView.findViewById(R.id.circle4))).setImageResource(R.drawable.blue_circle);

                    }
                    // Input is cleared in both cases, so the next attempt starts from zero digits.
                    passInput.delete(0, passInput.length());
                }
            }, 100);

        }
    }

    /**
     * A single ScreenReceiver gets both screen-on and screen-off broadcasts, and onDestroy
     * unregisters it.
     */
    private void registerScreenReceiver() {
        IntentFilter screenOnFilter = new IntentFilter(
                Intent.ACTION_SCREEN_ON);
        screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenOnFilter);
    }

    /**
     * Sets or clears only the fullscreen bit and keeps the other window flags.
     */
    private void setFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (fullscreen) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attributes);
    }
}
