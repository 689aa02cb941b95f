/*
 * Drives the slide-up drawer of the launcher. It listens to the panel slide, to three seek bars
 * (screen brightness, ring volume, camera overlay transparency) and to clicks on the drawer
 * buttons. The buttons toggle Wi-Fi, Bluetooth, silent mode, auto-rotate, the flashlight and the
 * transparent mode, or start an app. The constructor starts DrawerInitTask on a new thread, which
 * looks up the views and system services and reads the brightness and rotation settings, so those
 * fields stay null or zero until it has run. onPanelSlide refreshes every control from system
 * state once per opening, and onPanelCollapsed re-arms that refresh.
 */
package com.caldelix.transparentv2.launcher;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.system.CrashReporter;
import com.caldelix.transparentv2.system.PrefsActivity;

public class DrawerController implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, SlidingUpPanelLayout.PanelSlideListener {

    SlidingUpPanelLayout slidingPanel;
    BluetoothAdapter bluetoothAdapter;
    SharedPreferences prefs;
    WifiManager wifiManager;
    boolean hasLantern, hasCamera, drawerShown;
    WindowManager.LayoutParams windowParams;
    ImageView speakerIcon;
    RelativeLayout fakePreview;
    ContentResolver contentResolver;
    AudioManager audioManager;
    SeekBar brightnessBar, volumeBar, cameraAlphaBar;
    Window window;
    /**
     * rotationLock mirrors Settings.System.ACCELEROMETER_ROTATION, where 1 means auto-rotate is
     * on. savedVolume holds the ring volume from before silent mode so the speaker button can
     * restore it.
     */
    int brightness, rotationLock, maxVolume, savedVolume, highlightColor;
    PackageManager packageManager;


    /**
     * Returns before the drawer is ready. Only the highlight color, the slide listener and the
     * passed-in fields are set here; DrawerInitTask fills in the rest on a background thread.
     */
    public DrawerController(MainActivity activity, SharedPreferences preferences, PackageManager manager, SlidingUpPanelLayout panelLayout, boolean lantern, boolean camera) {
        this.slidingPanel = panelLayout;
        this.hasLantern = lantern;
        this.hasCamera = camera;
        this.prefs = preferences;
        this.packageManager = manager;
        highlightColor = activity.getResources().getColor(R.color.PaleTurquoise);
        panelLayout.setPanelSlideListener(this);
        new Thread(new DrawerInitTask(activity, this)).start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            Context context = seekBar.getContext();
            // Seek bars are told apart by view id, and any id other than brightness or volume is
            // handled as the camera alpha bar.
            if (seekBar.getId() == R.id.bright_seekBar) {
                brightness = progress;
                // Window brightness is a 0..1 fraction, so progress 128 becomes 128 / 255 ≈ 0.50
                // for this window only. The system setting is written later, in
                // onStopTrackingTouch.
                windowParams.screenBrightness = brightness / 255f;
                window.setAttributes(windowParams);
            } else if (seekBar.getId() == R.id.volume_seekBar) {
                // setProgress calls made by onPanelSlide and the speaker button pass fromUser
                // false, so they move the bar without writing the ring volume back.
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_PLAY_SOUND);

                // The tag is a Boolean for the icon currently shown, and stays null until
                // onPanelSlide first sets it. Until then the icon is left alone. The drawable is
                // swapped only when the state flips: off at 0, on again above 0.
                if (speakerIcon.getTag() != null) {
                    if (progress == 0 && (boolean) speakerIcon.getTag()) {
                        ((ImageView) slidingPanel.findViewById(R.id.speaker)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_speaker_off));
                        speakerIcon.setTag(false);
                    } else if (progress > 0 && !(boolean) speakerIcon.getTag()) {
                        ((ImageView) slidingPanel.findViewById(R.id.speaker)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_speaker_on));
                        speakerIcon.setTag(true);
                    }
                }
            } else if (fromUser) {
                // Reached only for user drags of the camera alpha bar. Progress 40 gives
                // transparency 0.4 and a foreground alpha of (int) (0.4 * 255) = 102.
                MainActivity.transparency = progress / 100f;
                ((MainActivity) context).cameraFrame.getForeground().setAlpha((int) (MainActivity.transparency * 255));
            }
        } catch (NullPointerException e) {
            // DrawerInitTask attaches this listener before it assigns window, windowParams and
            // speakerIcon. A change that lands in that gap ends up here and is logged instead of
            // thrown.
            CrashReporter.logException(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The content layout is made fully opaque while the camera alpha bar is dragged.
        // onStopTrackingTouch sets it back to 0.75.
        if (seekBar.getId() == R.id.camera_alpha_seekBar) ((MainActivity) seekBar.getContext()).contentLayout.setAlpha(1f);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.bright_seekBar)
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);

        else if (seekBar.getId() == R.id.camera_alpha_seekBar) {
            ((MainActivity) seekBar.getContext()).contentLayout.setAlpha(.75f);
            // Persisted under "alpha" on release. onPanelSlide reads MainActivity.transparency back
            // into the bar.
            prefs.edit().putFloat("alpha", MainActivity.transparency).apply();
        }
    }

    public void bottomDrawerClick(View view) {
        // Only the calculator, clock and settings cases set intent. The toggles act in place and
        // leave it null, so no activity is started for them.
        Intent intent = null;
        Context context = view.getContext();
        switch (view.getId()) {
            case R.id.lantern:
                LauncherHelper.toggleFlash((MainActivity) context, fakePreview, MainActivity.transparent, view);
                break;

            case R.id.calc:
                intent = LauncherHelper.intentForCategory(context, packageManager, "Calculator");
                break;

            case R.id.cam:
                LauncherHelper.launchShortcut((MainActivity) context, view);
                break;

            case R.id.clock:
                intent = LauncherHelper.intentForCategory(context, packageManager, "Clock");
                break;

            case R.id.wifi:
                // Each toggle reads the current state, flips it, then swaps the icon and shows a
                // toast that matches the new state.
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                    ((ImageButton) view).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_wifi_off));
                    showToast(context, "wifi disabled");

                } else {
                    wifiManager.setWifiEnabled(true);
                    ((ImageButton) view).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_wifi_on));
                    showToast(context, "wifi enabled");
                }
                break;

            case R.id.bt:
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    ((ImageButton) view).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bt_off));
                    showToast(context, "bluetooth disabled");

                } else {
                    bluetoothAdapter.enable();
                    ((ImageButton) view).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bt_on));
                    showToast(context, "bluetooth enabled");
                }
                break;

            case R.id.speaker:
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // The ring volume is saved before silencing so the else branch can restore it.
                    // setProgress(0) then re-runs onProgressChanged, which switches the speaker
                    // icon off.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    volumeBar.setProgress(0);
                    showToast(context, "device silence mode enabled");

                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                    volumeBar.setProgress(savedVolume);
                    showToast(context, "device silence mode disabled");
                }
                break;

            case R.id.lock:
                // rotationLock 0 means auto-rotate is off, so the press turns it on and shows
                // drawer_orintation_unlock. Any nonzero value takes the else branch and turns
                // auto-rotate off.
                if (rotationLock == 0) {
                    rotationLock = 1;
                    Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1);
                    ((ImageButton) slidingPanel.findViewById(R.id.lock)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_orintation_unlock));
                    showToast(context, "device auto-rotate mode enabled");

                } else {
                    rotationLock = 0;
                    Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
                    ((ImageButton) slidingPanel.findViewById(R.id.lock)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_orientation_lock));
                    showToast(context, "device auto-rotate mode disabled");
                }
                break;

            case R.id.settings:
                intent = new Intent(context, PrefsActivity.class);
                // The "camera" extra hands hasCamera to PrefsActivity.
                intent.putExtra("camera", hasCamera);
                break;

            case R.id.toggle_transparent_switch:
                // The flip is saved under "transparent" before applyTransparency reads the
                // static flag.
                MainActivity.transparent = !MainActivity.transparent;
                prefs.edit().putBoolean("transparent", MainActivity.transparent).apply();
                ((MainActivity) context).applyTransparency();
                break;
        }
        // A missing target activity shows a toast and is logged, while a NullPointerException is
        // only logged.
        if (intent != null) {
            try {
                context.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                showToast(context, "This app not supported in your device");
                CrashReporter.logException(e);

            } catch (NullPointerException e) {
                CrashReporter.logException(e);
            }
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The content layout fades linearly with the slide: offset 0 keeps alpha 1, offset 0.5
        // gives 1 - 0.375 = 0.625, and a fully open panel gives 0.25.
        Context context = panel.getContext();

        ((MainActivity) context).contentLayout.setAlpha(1f - .75f * slideOffset);
        // drawerShown limits the refresh below to once per opening. onPanelCollapsed() clears it
        // when the panel settles.
        if (!drawerShown) {
            drawerShown = true;
            // The bar shows transparency times 100, so 0.4 appears as 40. This is the inverse of
            // the mapping in onProgressChanged.
            if (hasCamera)
                cameraAlphaBar.setProgress((int) (MainActivity.transparency * 100));

            if (hasLantern) {
                // The lantern tag is a Boolean, seeded false in DrawerInitTask. The icon is picked
                // from it on every opening.
                if ((boolean) slidingPanel.findViewById(R.id.lantern).getTag())
                    ((ImageButton) slidingPanel.findViewById(R.id.lantern)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_lantern_on));
                else
                    ((ImageButton) slidingPanel.findViewById(R.id.lantern)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_lantern_off));

            } else {
                // Without a lantern, the button is hidden each time the drawer opens.
                slidingPanel.findViewById(R.id.lantern).setVisibility(View.GONE);
            }

            brightnessBar.setProgress(brightness);

            if (wifiManager.isWifiEnabled())
                ((ImageButton) panel.findViewById(R.id.wifi)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_wifi_on));
            else
                ((ImageButton) panel.findViewById(R.id.wifi)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_wifi_off));


            // The adapter is null when BluetoothAdapter.getDefaultAdapter() found none, and in
            // that case the Bluetooth button is hidden.
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled())
                    ((ImageButton) panel.findViewById(R.id.bt)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bt_on));
                else
                    ((ImageButton) panel.findViewById(R.id.bt)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bt_off));

            } else {
                slidingPanel.findViewById(R.id.bt).setVisibility(View.GONE);
            }

            if (rotationLock == 0) {
                ((ImageButton) slidingPanel.findViewById(R.id.lock)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_orientation_lock));

            } else {
                ((ImageButton) slidingPanel.findViewById(R.id.lock)).setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_orintation_unlock));
            }

            // Any ringer mode other than normal, silent or vibrate, shows the off icon with a zero
            // bar. Setting the tag here is what lets onProgressChanged start swapping the icon.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                speakerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_speaker_on));
                speakerIcon.setTag(true);
                volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));

            } else {
                speakerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_speaker_off));
                speakerIcon.setTag(false);
                volumeBar.setProgress(0);
            }
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        Context context = panel.getContext();

        // Clearing the flag lets the next slide refresh the controls again, and alpha 1 undoes the
        // fade from onPanelSlide.
        drawerShown = false;
        ((MainActivity) context).contentLayout.setAlpha(1f);
    }

    @Override
    public void onPanelExpanded(View view) {
    }

    @Override
    public void onPanelAnchored(View view) {
    }

    @Override
    public void onPanelHidden(View view) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches on the view this listener is attached to are passed to the panel, so the panel
        // can be dragged from there.
        return slidingPanel.onTouchEvent(motionEvent);
    }

    private void showToast(Context context, String txt) {
        Toast t = Toast.makeText(context, txt, Toast.LENGTH_SHORT);
        // Toasts are centered on the screen rather than shown at the default position.
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    public void setDrawerVisibility(Context context, int visibility) {
        // Needs cameraAlphaBar to be set by DrawerInitTask, and its parent must be a
        // RelativeLayout. That parent row is what slides in and out.
        RelativeLayout drawerCameraLayout = (RelativeLayout) cameraAlphaBar.getParent();

        // The row is animated with LauncherHelper.translateXYAnimator, which gets
        // -MainActivity.pagerWidth instead of 0 when the row is hidden.
        if (visibility == View.VISIBLE)
            LauncherHelper.translateXYAnimator(drawerCameraLayout, 200, 0, 0, 0).start();
        else
            LauncherHelper.translateXYAnimator(drawerCameraLayout, 200, 0, -MainActivity.pagerWidth, 0).start();


        slidingPanel.findViewById(R.id.camera_alpha_bottom_spererator).setVisibility(visibility);

        // When the row is visible, the transparent-mode switch shows the on icon and a fully
        // opaque label. Otherwise it shows the off icon with the label at 0.6 alpha.
        if (visibility == View.VISIBLE) {
            ((ImageView) slidingPanel.findViewById(R.id.toggle_transparent_switch)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_trans_btn_on));
            slidingPanel.findViewById(R.id.toggle_transparent_switch_text_view).setAlpha(1f);

        } else {
            ((ImageView) slidingPanel.findViewById(R.id.toggle_transparent_switch)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_trans_btn_off));
            slidingPanel.findViewById(R.id.toggle_transparent_switch_text_view).setAlpha(.6f);
        }
    }

    public void setControlsEnabled(boolean enable) {
        // The panel's touch state is applied first. A call that arrives before DrawerInitTask has
        // assigned the seek bars stops at the first null bar and is logged.
        try {
            slidingPanel.setTouchEnabled(enable);
            brightnessBar.setEnabled(enable);
            volumeBar.setEnabled(enable);
            cameraAlphaBar.setEnabled(enable);

        } catch (NullPointerException e) {
            CrashReporter.logException(e);
        }
    }


    /**
     * Runs off the UI thread and writes its results straight into the outer controller's fields.
     * controller is kept only to register it as the listener of the seek bars.
     */
    class DrawerInitTask implements Runnable {
        MainActivity activity;
        DrawerController controller;

        public DrawerInitTask(MainActivity activity, DrawerController controller) {
            this.activity = activity;
            this.controller = controller;
        }

        @Override
        public void run() {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            brightnessBar = (SeekBar) slidingPanel.findViewById(R.id.bright_seekBar);
            cameraAlphaBar = (SeekBar) slidingPanel.findViewById(R.id.camera_alpha_seekBar);
            volumeBar = (SeekBar) slidingPanel.findViewById(R.id.volume_seekBar);
            volumeBar.setOnSeekBarChangeListener(controller);
            brightnessBar.setOnSeekBarChangeListener(controller);
            cameraAlphaBar.setOnSeekBarChangeListener(controller);
            wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            fakePreview = (RelativeLayout) slidingPanel.findViewById(R.id.fake_preview);
            // Seeds the lantern tag with false so the Boolean cast in onPanelSlide always finds a
            // value.
            slidingPanel.findViewById(R.id.lantern).setTag(false);
            speakerIcon = (ImageView) slidingPanel.findViewById(R.id.speaker);
            contentResolver = activity.getContentResolver();
            window = activity.getWindow();
            windowParams = window.getAttributes();

            try {
                // Switches the system to manual brightness before the current level and the
                // rotation setting are read. If a setting is missing, the reads after it are
                // skipped and their fields keep 0.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                rotationLock = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION);

            } catch (Settings.SettingNotFoundException e) {
                CrashReporter.logException(e);
            }

            // The Bluetooth adapter lookup and applyTransparency run back on the UI thread as the
            // last step of setup.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    activity.applyTransparency();
                }
            });
        }
    }
}
