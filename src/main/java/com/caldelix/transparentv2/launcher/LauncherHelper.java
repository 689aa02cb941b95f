/*
 * Stateless helpers the launcher calls. The layout is a list of pages, each a list of FolderInfo
 * slots, and a slot with no items counts as empty; it is read from and written to the private file
 * "cells" by Java serialization. loadAppPages builds the first layout. refreshApps later
 * reconciles it with the installed launcher activities through addFolder, loadIcon and saveLayout.
 * The drag code uses indexOfEmptyCell, registerCell and computeCellOffset, and the animator
 * builders return animators without starting them, so callers add listeners and start them.
 */
package com.caldelix.transparentv2.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.system.CrashReporter;
import com.caldelix.transparentv2.system.WallPaper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers of the launcher: the stored layout, app items, launching, device state and the
 * animators the views play.
 */
public final class LauncherHelper {

    // ----- Layout and apps

    /**
     * The pages stored in the private file of that name, or null when it is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ArrayList<FolderInfo>> loadLayoutFile(String name, Context context) {
        // Any failure, from a missing file to a class that no longer deserializes, ends in the
        // catch below; try-with-resources closes the stream either way.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            // Generics are erased, so the cast checks only that the object is an ArrayList; the
            // element types are not checked here.
            return (ArrayList<ArrayList<FolderInfo>>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<ArrayList<FolderInfo>> loadLayout(Context context) {
        // Uses the same file name saveLayout writes, so the two must stay in step.
        return loadLayoutFile("cells", context);
    }

    public static void saveLayout(Context context, ArrayList<ArrayList<FolderInfo>> pages) {
        // MODE_PRIVATE replaces the file's content rather than appending, so the file holds only
        // the pages passed in.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("cells", Context.MODE_PRIVATE))) {
            out.writeObject(pages);
        } catch (IOException e) {
            // A failed write is logged and not rethrown, so callers such as refreshApps carry on.
            CrashReporter.logException(e);
        }
    }

    /**
     * The default layout: the three category items, then one slot for each app, in pages of
     * cellPerScreen slots; the last page is filled up with empty slots.
     */
    public static void loadAppPages(MainActivity activity, List<ResolveInfo> apps, ArrayList<ArrayList<FolderInfo>> pages) {
        // All items go into one flat list first, which is split into pages afterwards.
        ArrayList<FolderInfo> slots = new ArrayList<>();
        String[] categories = {"Photos", "Calculator", "Clock"};
        // The category items get the indices 0, 1 and 2; refreshApps and loadIcon treat only index
        // -1 as an installed app, so these three are never dropped as uninstalled.
        for (int i = 0; i < categories.length; i++)
            slots.add(new FolderInfo(new AppItem(categories[i], null, i)));
        for (ResolveInfo info : apps)
            slots.add(new FolderInfo(createAppItem(info, activity.packageManager, activity)));

        // Example with 20 slots per page and 30 apps: 33 slots give pages from indices 0 to 19 and
        // 20 to 32, and the padding loop adds 7 empty slots to the second.
        for (int i = 0; i < slots.size(); i += MainActivity.cellPerScreen) {
            // Math.min keeps the last subList inside the list, and copying it gives each page its
            // own list, so later set calls on a page do not write through to slots.
            ArrayList<FolderInfo> page = new ArrayList<>(slots.subList(i, Math.min(i + MainActivity.cellPerScreen, slots.size())));
            while (page.size() < MainActivity.cellPerScreen)
                page.add(new FolderInfo());
            pages.add(page);
        }
    }

    /**
     * The item shows className (the app's label) and launches packageName/label (the activity);
     * visible marks a system app.
     */
    public static AppItem createAppItem(ResolveInfo info, PackageManager packageManager, Context context) {
        // The flags test is a bit mask: any flags value with FLAG_SYSTEM set gives true.
        return new AppItem(info.loadIcon(packageManager), info.activityInfo.packageName, info.activityInfo.name,
                info.loadLabel(packageManager).toString(),
                (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Puts the folder into the first empty slot, or else onto a new page of as many slots as the
     * first page.
     */
    public static void addFolder(ArrayList<ArrayList<FolderInfo>> pages, FolderInfo folder) {
        // Pages are searched in order, so the folder lands in the earliest free slot of the
        // earliest page that has one.
        for (ArrayList<FolderInfo> page : pages) {
            int index = indexOfEmptyCell(page);
            if (index != -1) {
                page.set(index, folder);
                return;
            }
        }
        ArrayList<FolderInfo> page = new ArrayList<>();
        page.add(folder);
        // Page 0 gives the page size, so pages must hold at least one page; with 20 slots per page
        // the new page is the folder plus 19 empty slots.
        while (page.size() < pages.get(0).size())
            page.add(new FolderInfo());
        pages.add(page);
    }

    public static void removePackage(String packageName, ArrayList<ArrayList<FolderInfo>> pages) {
        // Every slot is scanned, folders included; a folder whose items all go stays in place with
        // no items and then counts as an empty slot for indexOfEmptyCell and isInvalid.
        for (ArrayList<FolderInfo> page : pages)
            for (FolderInfo folder : page) {
                Iterator<AppItem> items = folder.items.iterator();
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list inside a for-each loop would raise.
                while (items.hasNext())
                    if (items.next().packageName.equals(packageName))
                        items.remove();
            }
    }

    /**
     * Runs on a worker thread: drops the apps that are gone, loads the missing icons, adds the new
     * apps, saves, and lets the activity refresh the pager on the UI thread.
     */
    public static void refreshApps(MainActivity activity, PackageManager packageManager, ArrayList<ArrayList<FolderInfo>> pages) {
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that answer MAIN with the LAUNCHER category count as installed.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(launcher, 0);
        HashSet<String> installed = new HashSet<>();
        for (ResolveInfo info : apps)
            installed.add(info.activityInfo.packageName + "/" + info.activityInfo.name);

        HashSet<String> shown = new HashSet<>();
        for (ArrayList<FolderInfo> page : pages)
            for (FolderInfo folder : page) {
                Iterator<AppItem> items = folder.items.iterator();
                while (items.hasNext()) {
                    AppItem item = items.next();
                    String key = item.packageName + "/" + item.label;
                    // Only app items (index -1) whose key is missing from the installed set are
                    // dropped; category items are always kept and recorded as shown.
                    if (item.index == -1 && !installed.contains(key)) {
                        items.remove();
                    } else {
                        shown.add(key);
                        // Only items without an icon get one loaded, so items that already have an
                        // icon keep it.
                        if (item.icon == null)
                            item.icon = loadIcon(activity, item);
                    }
                }
            }

        // Each installed activity not yet shown goes into the first empty slot through addFolder,
        // or onto a new page.
        for (ResolveInfo info : apps)
            if (!shown.contains(info.activityInfo.packageName + "/" + info.activityInfo.name))
                addFolder(pages, new FolderInfo(createAppItem(info, packageManager, activity)));

        saveLayout(activity, pages);
        activity.refreshPager();
    }

    /**
     * An app's activity icon; for a category item the icon of the app found for it. Otherwise a
     * plain placeholder.
     */
    public static Drawable loadIcon(MainActivity activity, AppItem item) {
        PackageManager packageManager = activity.packageManager;
        try {
            // Index -1 marks an app item, whose packageName and label name the activity component.
            if (item.index == -1)
                return packageManager.getActivityIcon(new ComponentName(item.packageName, item.label));
            // Category items pass their className, which intentForCategory matches against
            // Calculator, Clock and Photos; any other name gives null and falls through to the
            // placeholder.
            Intent intent = intentForCategory(activity, packageManager, item.className);
            if (intent != null)
                return packageManager.getActivityIcon(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // A component that is gone is logged and also falls through to the gray placeholder,
            // so the result is never null.
            CrashReporter.logException(e);
        }
        return new ColorDrawable(Color.GRAY);
    }

    public static boolean isInvalid(FolderInfo folder) {
        // A null slot and a slot without items both count as invalid.
        return folder == null || folder.items.size() == 0;
    }

    /**
     * The first slot without items, or -1 when the page is full.
     */
    public static int indexOfEmptyCell(ArrayList<FolderInfo> page) {
        // Expects non-null slots, as the layouts built in this class have; the first slot whose
        // items list is empty wins.
        for (int i = 0; i < page.size(); i++)
            if (page.get(i).items.size() == 0)
                return i;
        return -1;
    }

    // ----- Launching

    /**
     * An intent for the app installed for "Calculator", "Clock" or "Photos", or null when none is.
     */
    public static Intent intentForCategory(Context context, PackageManager packageManager, String name) {
        Intent intent;
        if (name.equals("Calculator"))
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALCULATOR);
        else if (name.equals("Clock"))
            intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        else if (name.equals("Photos"))
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY);
        else
            return null;
        // Resolving first lets callers test for null instead of catching ActivityNotFoundException
        // later; with flags 0 the match does not require CATEGORY_DEFAULT.
        if (packageManager.resolveActivity(intent, 0) == null)
            return null;
        return intent;
    }

    /**
     * The drawer's camera button and the dock shortcuts; when nothing handles the intent an
     * interstitial is shown instead.
     */
    public static void launchShortcut(MainActivity activity, View view) {
        Intent intent;
        // Any other view id returns without starting anything.
        switch (view.getId()) {
            case R.id.cam:
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                break;
            case R.id.dock_phone:
                intent = new Intent(Intent.ACTION_DIAL);
                break;
            case R.id.dock_messages:
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING);
                break;
            case R.id.dock_browser:
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
                break;
            default:
                return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showInterstitialAd(activity);
            CrashReporter.logException(e);
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * While the help tour runs the interstitial waits for its end.
     */
    public static void showInterstitialAd(MainActivity activity) {
        if (HelpAnimationController.helpActive)
            MainActivity.interstitialPending = true;
        else
            activity.startAppAd.showAd();
    }

    public static void setWallpaper(MainActivity activity) {
        activity.startActivity(new Intent(activity, WallPaper.class));
    }

    // ----- Device

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasCamera(PackageManager packageManager) {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * [0] the battery level in percent, [1] the BatteryManager status, from the sticky battery
     * broadcast.
     */
    public static int[] batteryLevelAndStatus(Context context) {
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 37 with scale 50 gives 37 * 100 / 50 = 74, and integer division drops any
        // fraction. Missing extras default to level 0 of 100 and an unknown status.
        return new int[]{level * 100 / scale, battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)};
    }

    public static void vibrate(Context context, int ms) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
    }

    public static Camera openCamera() {
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is unavailable or in use; the catch turns the latter into null as well.
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Flips the torch: on the live preview in transparent mode, else on a preview of its own put
     * into fakePreview and kept in its tag until the torch goes off. The lantern's tag and picture
     * follow.
     */
    public static void toggleFlash(MainActivity activity, RelativeLayout fakePreview, boolean transparent, View lantern) {
        // The lantern's tag must already hold a Boolean, the current torch state; the new state is
        // its negation.
        boolean on = !(Boolean) lantern.getTag();
        if (transparent) {
            activity.cameraPreview.setFlash(on);
        } else if (on) {
            CameraPreview preview = new CameraPreview(activity, true);
            fakePreview.addView(preview);
            // The tag is what lets the off branch find this same preview again to release it.
            fakePreview.setTag(preview);
            preview.setFlash(true);
        } else {
            // The preview is released before it is removed, and the tag is cleared so the next
            // switch-on builds a fresh preview.
            CameraPreview preview = (CameraPreview) fakePreview.getTag();
            preview.setFlash(false);
            preview.releaseAndHide(true);
            fakePreview.removeView(preview);
            fakePreview.setTag(null);
        }
        // The tag is updated after the flash calls, so it flips only when they did not throw.
        lantern.setTag(on);
        ((ImageButton) lantern).setImageDrawable(activity.getResources().getDrawable(
                on ? R.drawable.drawer_lantern_on : R.drawable.drawer_lantern_off));
    }

    public static boolean checkPassword(SharedPreferences prefs, StringBuilder input) {
        // Compares with the PIN ChangePasswordActivity stores under the same key; with none
        // stored, the input must be "0".
        return prefs.getString("passValue", "0").equals(input.toString());
    }

    /**
     * Keeps the laid-out cell's size and gives the controller the middle half of it as the merge
     * zone.
     */
    public static void registerCell(MainActivity activity, DragController controller, CustomCellView cell) {
        // The static sizes are shared through MainActivity with the rest of the drag code and are
        // also saved in prefs.
        MainActivity.cellWidth = cell.getWidth();
        MainActivity.cellHeight = cell.getHeight();
        activity.prefs.edit().putInt(activity.cellWidthKey, MainActivity.cellWidth)
                .putInt(activity.cellHeightKey, MainActivity.cellHeight).apply();
        // Example: a cell 200 wide gives hotRangeX (50, 150), so x positions from 50 to 150 inside
        // it fall in the merge zone.
        controller.hotRangeX = new Point((int) (MainActivity.cellWidth * 0.25), (int) (MainActivity.cellWidth * 0.75));
        controller.hotRangeY = new Point((int) (MainActivity.cellHeight * 0.25), (int) (MainActivity.cellHeight * 0.75));
    }

    public static String transitionName(int action) {
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                return "ACTION_DRAG_STARTED";
            case DragEvent.ACTION_DRAG_LOCATION:
                return "ACTION_DRAG_LOCATION";
            case DragEvent.ACTION_DROP:
                return "ACTION_DROP";
            case DragEvent.ACTION_DRAG_ENDED:
                return "ACTION_DRAG_ENDED";
            case DragEvent.ACTION_DRAG_ENTERED:
                return "ACTION_DRAG_ENTERED";
            case DragEvent.ACTION_DRAG_EXITED:
                return "ACTION_DRAG_EXITED";
            default:
                // Actions not listed come back as their number.
                return Integer.toString(action);
        }
    }

    // ----- Animation

    /**
     * Moves the view to (x, y) and scales it evenly to scale.
     */
    public static AnimatorSet translateAndUniformScale(View view, long duration, long delay, float x, float y, float scale) {
        // With one value per property, each animator starts from the view's current value, unlike
        // translateAndScale, which takes explicit start values.
        return together(duration, delay, ObjectAnimator.ofFloat(view, "translationX", x),
                ObjectAnimator.ofFloat(view, "translationY", y),
                ObjectAnimator.ofFloat(view, "scaleX", scale),
                ObjectAnimator.ofFloat(view, "scaleY", scale));
    }

    public static AnimatorSet translateAndScale(View view, long duration, long delay, float fromX, float toX,
                                                float fromY, float toY, float fromScale, float toScale) {
        return together(duration, delay, ObjectAnimator.ofFloat(view, "translationX", fromX, toX),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY),
                ObjectAnimator.ofFloat(view, "scaleX", fromScale, toScale),
                ObjectAnimator.ofFloat(view, "scaleY", fromScale, toScale));
    }

    /**
     * Moves the view to (x, y).
     */
    public static AnimatorSet translateXYAnimator(View view, long duration, long delay, float x, float y) {
        return together(duration, delay, ObjectAnimator.ofFloat(view, "translationX", x),
                ObjectAnimator.ofFloat(view, "translationY", y));
    }

    public static AnimatorSet translateAnimator(View view, long duration, long delay, float fromX, float toX,
                                                float fromY, float toY) {
        return together(duration, delay, ObjectAnimator.ofFloat(view, "translationX", fromX, toX),
                ObjectAnimator.ofFloat(view, "translationY", fromY, toY));
    }

    /**
     * The animators played together, with the duration and start delay given.
     */
    private static AnimatorSet together(long duration, long delay, Animator... animators) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        // AnimatorSet.setDuration applies to every child and overrides their own durations.
        set.setDuration(duration);
        // The start delay belongs to the set, so the children all begin together once it has
        // passed.
        set.setStartDelay(delay);
        return set;
    }

    public static ObjectAnimator fadeAnimator(View view, long duration, long delay, float from, float to) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", from, to);
        fade.setDuration(duration);
        fade.setStartDelay(delay);
        return fade;
    }

    public static AnimatorSet fadeAndTranslate(View view, long duration, long delay, float fromAlpha, float toAlpha,
                                               float fromX, float toX, float fromY, float toY) {
        // The set gets no duration or delay of its own; both come from the child animators, which
        // carry the same values.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeAnimator(view, duration, delay, fromAlpha, toAlpha),
                translateAnimator(view, duration, delay, fromX, toX, fromY, toY));
        return set;
    }

    /**
     * Scales the view evenly through the given values.
     */
    public static AnimatorSet scaleAnimatorSet(View view, long duration, long delay, float[] values) {
        return together(duration, delay, ObjectAnimator.ofFloat(view, "scaleX", values),
                ObjectAnimator.ofFloat(view, "scaleY", values));
    }

    public static ObjectAnimator scaleAnimator(View view, float from, float to, long duration) {
        // One animator with two PropertyValuesHolders keeps scaleX and scaleY on the same timing
        // without needing a set.
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to));
        scale.setDuration(duration);
        return scale;
    }

    /**
     * The edit-mode wiggle; a cell already wiggling keeps its animator.
     */
    public static void startWiggle(CustomCellView cell) {
        // Checking isStarted keeps a second endless animator from being stacked on a cell that is
        // already wiggling.
        if (cell.cellAnimator == null || !cell.cellAnimator.isStarted()) {
            // The rotation swings between -2 and 2 degrees every 120 ms and reverses forever,
            // until stopWiggle cancels it.
            cell.cellAnimator = ObjectAnimator.ofFloat(cell, "rotation", -2f, 2f);
            cell.cellAnimator.setDuration(120);
            cell.cellAnimator.setRepeatCount(ValueAnimator.INFINITE);
            cell.cellAnimator.setRepeatMode(ValueAnimator.REVERSE);
            cell.cellAnimator.start();
        }
    }

    public static void stopWiggle(CustomCellView cell) {
        // A cell that never wiggled has no animator and is only straightened.
        if (cell.cellAnimator != null)
            cell.cellAnimator.cancel();
        // Cancel leaves the rotation where the swing stopped, so it is reset to 0 by hand.
        cell.setRotation(0);
    }

    /**
     * The translation that puts the cell's centre on the drop point (x, y), given in the content
     * view's coordinates, so the drop animation can bring it back to its place.
     */
    public static int[] computeCellOffset(float x, float y, CustomCellView cell) {
        int[] cellLocation = new int[2];
        int[] contentLocation = new int[2];
        cell.getLocationOnScreen(cellLocation);
        // android.R.id.content is the root of the activity's content, the frame in which x and y
        // are measured.
        cell.getRootView().findViewById(android.R.id.content).getLocationOnScreen(contentLocation);
        // Subtracting the current translation gives where the cell sits in its layout, without any
        // offset an animation has applied.
        float left = cellLocation[0] - contentLocation[0] - cell.getTranslationX();
        float top = cellLocation[1] - contentLocation[1] - cell.getTranslationY();
        // Example: a cell laid out at left 100 and top 300, 200 by 200 in size, dropped at (250,
        // 450), gives (250 - 100 - 100, 450 - 300 - 100) = (50, 50).
        return new int[]{(int) (x - left - cell.getWidth() / 2f), (int) (y - top - cell.getHeight() / 2f)};
    }
}
