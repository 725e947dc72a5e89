/*
 * Runs a lock screen as an overlay window. onCreate first checks runtime permissions and, from
 * Marshmallow, the draw-over-apps permission, sending the user to Preferences if either is
 * missing. Otherwise it inflates the layout and adds it to the WindowManager instead of calling
 * setContentView. The lock widget's onUnlock either closes at once or, when a pin is stored, swaps
 * the clock, torch, banner and lock widget for the pin pad, whose complete entries go through
 * AppUtils.pinMatches. closeWallet is reached from an unlock without a pin, a correct pin or the
 * close broadcast; it removes the overlay and finishes. Two background JSON fetches store the ad
 * network and the newest version code in default preferences, which onCreate reads on a later
 * start.
 */
package com.bririvio.walletlockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.json.JSONObject;

/**
 * Acts as the touch listener for the torch button, the only view that registers it, so the button
 * can be dragged around the screen.
 */
public class Wallet extends Activity implements View.OnTouchListener {
    private int clickSoundId;
    private SoundPool soundPool;
    private WindowManager windowManager;
    private ViewGroup rootView;
    private ChainLockView lockWidget;
    private Camera camera;
    private Camera.Parameters cameraParams;
    private RelativeLayout pinContainer;
    private ViewGroup contentContainer;
    private ToggleButton torchButton;
    /**
     * Registered in onCreate and unregistered in both closeWallet and onDestroy; each unregister
     * sits in its own try, because a second call on an already unregistered receiver throws.
     */
    BroadcastReceiver closeReceiver;
    Banner adBanner;
    /**
     * Together with the ad network name, decides whether the banner is added to the layout.
     */
    private boolean showBanner = true;
    /**
     * Default network, replaced in onCreate by the "which_ad" preference that an earlier ads fetch
     * stored.
     */
    private String adNetwork = "startapp";

    /**
     * Drag state for onTouch: the offset between the view's position and the raw touch point at
     * ACTION_DOWN, the press time, and whether the last handled action was a down or a move.
     */
    private float touchOffsetX, touchOffsetY;
    private long touchDownTime;
    private int touchState;

    /**
     * Mirrors the "fullscreen" preference; below Jelly Bean it selects a window flag, from Jelly
     * Bean a system UI flag.
     */
    private boolean fullscreen = false;

    // move view
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false passes the event on to the button itself, so a quick tap still toggles
        // the torch. Returning true consumes it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the finger's grab point on the view: a view at x=100 touched at raw x=130
                // gives an offset of -30, so a later raw x of 200 places the view at 170.
                touchOffsetX = v.getX() - event.getRawX();
                touchOffsetY = v.getY() - event.getRawY();
                touchState = MotionEvent.ACTION_DOWN;
                touchDownTime = System.currentTimeMillis();
                return false;

            // An up that directly follows the down is passed on so the toggle fires. An up after a
            // drag is consumed, so moving the button does not also flip the torch.
            case MotionEvent.ACTION_UP:
                if (touchState == MotionEvent.ACTION_DOWN)
                    return false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves within the first 500 ms of the press are passed through, so only a held
                // press drags the button.
                if ((System.currentTimeMillis() - touchDownTime) >= 500) {
                    v.setY(event.getRawY() + touchOffsetY);
                    v.setX(event.getRawX() + touchOffsetX);
                    touchState = MotionEvent.ACTION_MOVE;
                } else
                    return false;
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        // Read again on every resume, with the same default as onCreate.
        fullscreen = AppUtils.getBoolean("fullscreen", false, Wallet.this);
        // rootView is null when onCreate redirected to Preferences or failed before inflating, so
        // the flag is applied only to an overlay that exists.
        if ((fullscreen && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
                && (rootView != null)) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any missing permission sends the user to Preferences in a fresh task and ends this
            // activity before any overlay is added; below Marshmallow hasPermissions returns true.
            if (!hasPermissions(Wallet.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)) {
                Intent intent = new Intent(Wallet.this, Preferences.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Wallet.this, Preferences.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                fullscreen = AppUtils.getBoolean("fullscreen", false, Wallet.this);
                if (fullscreen && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // dismiss the system keyguard
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                try {
                    // The task writes "which_ad" only in onPostExecute, after onCreate has
                    // returned, so the read just below sees the value stored by an earlier launch.
                    new JsonFetchTask("https://lockscreen.example/WalletWallpaper/WhatAds.php", "ads").execute();
                } catch (Exception ex) {
                    AppUtils.log("MyTry", "GetDataJSON execute. " + ex.toString());
                }
                adNetwork = AppUtils.getString("which_ad", "startapp", Wallet.this);

                // This window manager comes from the application context and holds the overlay.
                // The activity's own window never gets content, and closeWallet removes the
                // overlay from here.
                windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                // root view is activity_wallet
                rootView = (ViewGroup) LayoutInflater.from(Wallet.this).inflate(R.layout.activity_wallet, null);

                // hide title bar
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The inflated root is added with these params, and the status bar is hidden only
                // when fullscreen is true.
                WindowManager.LayoutParams windowParams = AppUtils.getWindowParams(fullscreen);

                // add root view to window manager to display it as popup
                windowManager.addView(rootView, windowParams);

                // The theme colour picks the clock style: "yellow" gives GlassWindow, "brown",
                // "white" and "red" give Creepy_Door, and "black" or any other value gives Prison.
                String lockList = AppUtils.getString("lock_list", "black", getApplicationContext());

                String clockTheme;
                switch (lockList) {
                    case "yellow":
                        clockTheme = "GlassWindow";
                        break;
                    case "brown":
                        clockTheme = "Creepy_Door";
                        break;
                    case "white":
                        clockTheme = "Creepy_Door";
                        break;
                    case "red":
                        clockTheme = "Creepy_Door";
                        break;
                    case "black":
                        clockTheme = "Prison";
                        break;
                    default:
                        clockTheme = "Prison";
                        break;
                }

                // clock widget
                final ClockView clockView = new ClockView(this, Typeface.createFromAsset(getAssets(), "pinewood.ttf"), clockTheme);

                clockView.setImageResource(R.drawable.blank);

                // setWidgetsVisible finds the clock through this tag with findViewWithTag, since
                // no field holds it.
                clockView.setTag("time_widget");
                clockView.invalidate();

                // torch button
                torchButton = new ToggleButton(this);
                // Text is blanked for both states so only the drawable shows the on or off look.
                torchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_torch));
                torchButton.setTextOff("");
                torchButton.setTextOn("");
                torchButton.setText("");
                torchButton.setChecked(false);
                torchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setTorch(isChecked);
                    }

                });
                // The change listener above still runs on plain taps, because onTouch returns
                // false for an up that ends a tap.
                torchButton.setOnTouchListener(this);

                contentContainer = (ViewGroup) rootView.findViewById(R.id.ml);
                contentContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

                // using a layout listener allows layout of elements after they have been measured
                // do view layouts here
                contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs on every global layout pass, not only the first, so positions are
                    // recomputed whenever the container is laid out again.
                    @Override
                    public void onGlobalLayout() {

                        // layout clock widget
                        LayoutParams params = new LayoutParams(clockView.getMeasuredWidth(), clockView.getMeasuredHeight());
                        // With a 1080x1920 container the clock gets 360x480. Its left margin is
                        // 270 - clock width/2 - 21, which is 249 - clock width/2, and its top
                        // margin is 1920 - 480 - 50 = 1390, leaving 50 px below it.
                        params.width = contentContainer.getMeasuredWidth() / 3;
                        params.height = contentContainer.getMeasuredHeight() / 4;
                        params.leftMargin = contentContainer.getMeasuredWidth() / 4 - clockView.getMeasuredWidth() / 2 - contentContainer.getMeasuredWidth() / 50;
                        params.topMargin = contentContainer.getMeasuredHeight() - params.height - 50;
                        clockView.setLayoutParams(params);

                        // layout torch button
                        LayoutParams torchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        // Uses the same quarter-width formula as the clock with the button's own
                        // width, so both centre near the same vertical line.
                        torchParams.leftMargin = contentContainer.getMeasuredWidth() / 4 - torchButton.getMeasuredWidth() / 2 - contentContainer.getMeasuredWidth() / 50;
                        // The torch sits 100 px plus its own height above the clock: with the
                        // clock at 1390 and a 150 px tall button, its top margin is 1140.
                        torchParams.topMargin = params.topMargin - 50 - 50 - torchButton.getMeasuredHeight();
                        torchButton.setLayoutParams(torchParams);
                    }

                });

                // add banner ad here, before widgets added
                if (adNetwork.equals("startapp") || adNetwork.equals("appnext")) {
                    // The banner is built only for the "startapp" or "appnext" choice. Any other
                    // value leaves adBanner null, which setWidgetsVisible checks before using it.
                    StartAppSDK.init(Wallet.this, "YOUR_STARTAPP_APP_ID", false);
                    StartAppAd.disableSplash();
                    adBanner = new Banner(this);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // 20 is kept when the platform has no status_bar_height dimension.
                    int statusBarHeight = 20;
                    int adBannerOffset = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    // With adBannerOffset at 0 the top margin is 0 whatever the status bar height;
                    // an offset of 1 would put the banner just below the status bar.
                    params.topMargin = adBannerOffset * statusBarHeight;
                    adBanner.setLayoutParams(params);
                }

                // lock widget; unlocking shows the pin pad or closes the wallet
                lockWidget = new ChainLockView(Wallet.this) {

                    @Override
                    public void onUnlock() {
                        // Without a stored pin, unlocking the widget ends the lock screen at once.
                        if (isPinSet()) {
                            // pin code set, hide widgets and show pin entry
                            setWidgetsVisible(true);
                            // Both helpers hide on true and show on false.
                            setPinVisible(false);
                        } else {
                            closeWallet();
                        }
                    }

                };
                // The lock widget goes on the root rather than on contentContainer, so the global
                // layout listener above does not position it.
                rootView.addView(lockWidget);

                // add clock view to the content layout
                contentContainer.addView(clockView);

                // add banner ad
                if (showBanner && (adNetwork.equals("startapp") || adNetwork.equals("appnext"))) {
                    // Needs both showBanner and a supported network, matching the earlier check
                    // that created adBanner, so a null banner is never added.
                    contentContainer.addView(adBanner);
                }

                // add widgets to layout of main background
                if (AppUtils.getBoolean("show_torch", true, Wallet.this)) {
                    // Added only when "show_torch" is on (default true); setWidgetsVisible reads
                    // the same preference before touching the button.
                    contentContainer.addView(torchButton);
                    ViewCompat.setElevation(torchButton, 10.0F);
                }

                // Cancel leaves the pin pad: the pad is hidden, the lock widget, clock, torch and
                // banner return, and setWidgetsVisible(false) resets the lock widget.
                Button cancelLink = (Button) rootView.findViewById(R.id.btnCancelPin);
                cancelLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setWidgetsVisible(false);
                        setPinVisible(true);
                    }
                });

                // init pin widget
                pinContainer = (RelativeLayout) rootView.findViewById(R.id.pin_lock_container);

                final PinLockView pinLockView = (PinLockView) rootView.findViewById(R.id.pin_lock_view);
                pinLockView.setPinLockListener(new PinLockListener() {

                    @Override
                    public void onComplete(String input) {
                        // A complete entry is checked against the stored pin's hash.
                        // A mismatch clears the pad and vibrates.
                        AppUtils.log("wallet_", "Complete!");
                        // The click also sounds for the digit that completes the entry.
                        playClickSound();

                        // if correct pin is entered, close the wallet
                        // otherwise clear pin
                        if (AppUtils.pinMatches(input, getPin()))
                            closeWallet();
                        else {
                            // After a wrong pin the lock screen stays up and the pad is cleared
                            // for a new attempt.
                            pinLockView.resetPinLockView();

                            // vibrate for 500ms
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Failures here, including a null vibrator service, are swallowed, so
                            // a wrong pin still only clears the pad.
                            try {
                                v.vibrate(500);
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onEmpty() {
                        AppUtils.log("wallet_", "Empty!");
                    }

                    @Override
                    public void onPinChange(int pinLength, String intermediatePin) {
                        // Each digit added or removed plays a click.
                        AppUtils.log("wallet_", "pinlength=" + String.valueOf(pinLength));
                        playClickSound();
                    }

                });
                pinLockView.attachIndicatorDots((IndicatorDots) rootView.findViewById(R.id.indicator_dots));

                // click sound is only needed for pin entry
                if (isPinSet()) {
                    // A single stream on the system volume channel. Loading runs asynchronously,
                    // so a click requested before it finishes may be silent.
                    soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);

                    clickSoundId = soundPool.load(this, R.raw.click, 1);
                }

                // Closes the lock screen when the app's own close broadcast arrives, subject to a
                // user preference.
                closeReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.bririvio.close_wallet")) {
                            // "auto_unlock_receive" (default true) decides whether the broadcast
                            // may close the lock. AppUtils.autoUnlocked is set before closing, to
                            // record that this close came from the broadcast.
                            if (AppUtils.getBoolean("auto_unlock_receive", true, Wallet.this)) {
                                AppUtils.autoUnlocked = true;
                                closeWallet();
                            }
                        }
                    }

                };
                IntentFilter closeFilter = new IntentFilter("com.bririvio.close_wallet");
                // API 33 added the export flag. NOT_EXPORTED keeps outside apps from delivering
                // this broadcast; before that, the signature permission does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(closeReceiver, closeFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(closeReceiver, closeFilter, getPackageName() + ".CLOSE_WALLET", null);
                }

                try {
                    new JsonFetchTask("https://lockscreen.example/WalletWallpaper/VersionCodeWalletMain.php", "version_code").execute();
                } catch (Exception ex) {
                    AppUtils.log("MyTry", "GetDataJSON(version) execute. " + ex.toString());
                }
                // Defaults to 140081, the value compared below, so until a fetch stores a larger
                // number the update panel stays hidden. As with the ads fetch, this read sees what
                // an earlier launch stored.
                int ver = AppUtils.getInt("version_code", 140081, Wallet.this);
                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rlNewVersion);
                // For example, a stored 140090 shows the panel and its update button; 140081 or
                // lower hides it.
                if (140081 < ver) {
                    rl.setVisibility(View.VISIBLE);
                    Button btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
                    btnUpdate.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The button only schedules the update through AppUtils and tells the
                            // user to unlock; it does not close the lock screen.
                            AppUtils.scheduleUpdate(Wallet.this);
                            ((TextView) Wallet.this.rootView.findViewById(R.id.tvNewVer)).setText("Unlock screen to update app...");
                        }

                    });
                } else {
                    rl.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppUtils.log("MyTry", "OnCreateMainBlock. " + ex.toString());
        }
    }

    /**
     * Fetches one URL off the main thread and stores one field of the JSON reply in default
     * preferences. "ads" stores the "which" string as "which_ad"; "version_code" stores the parsed
     * integer. Arguments passed to execute are ignored, and the URL comes from the constructor.
     */
    class JsonFetchTask extends AsyncTask<String, Void, String> {
        private String url;
        private String type;

        JsonFetchTask(String u, String t) {
            url = u;
            type = t;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays null when the fetch throws, and onPostExecute then stores nothing.
            String jsonData = null;
            try {

                UrlFetcher urlFetcher = new UrlFetcher();
                jsonData = urlFetcher.fetchData(url);
            } catch (Exception e) {
                AppUtils.log("MyTry", "doInBackground/GetDataJSON. " + e.toString());
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String jsonData) {
            // A missing key or a non-numeric version throws and is logged, leaving the stored
            // preference as it was. Any other type stores nothing.
            if (jsonData != null) {
                try {
                    JSONObject json = new JSONObject(jsonData);
                    if (type.equals("ads")) {
                        String which = json.getString("which");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Wallet.this).edit();
                        editor.putString("which_ad", which);
                        editor.commit();
                    } else if (type.equals("version_code")) {
                        String verCode = json.getString("version_code");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Wallet.this).edit();
                        editor.putInt("version_code", Integer.parseInt(verCode));
                        editor.commit();
                    }
                } catch (Exception e) {
                    AppUtils.log("MyTry", "onPostExecute/GetDataJSON. " + e.toString());
                }
            }
        }

    }

    /**
     * Only the pin listener calls this. soundPool is created in onCreate only when a pin is set.
     */
    private void playClickSound() {
        float speed = 1.0f;
        // Full volume on both channels, priority 0, no loop, normal rate 1.0.
        soundPool.play(clickSoundId, speed, speed, 0, 0, 1.0f);
    }

    // set torch - camera API before Marshmallow
    private void setTorch(boolean torchEnabled) {
        // Below Marshmallow the legacy Camera is opened on first use and kept open while the torch
        // is on. Turning it off releases the camera, so the next switch-on opens it again.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)) {
            try {
                if (camera == null) {
                    camera = Camera.open();
                    cameraParams = camera.getParameters();
                    camera.startPreview();
                }
            } catch (Exception ex) {
                // An open failure releases whatever was obtained and shows the exception as a
                // toast, leaving camera null so the next toggle tries again.
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
                return;
            }

            if (camera != null) {
                try {
                    if (torchEnabled) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParams);
                        camera.startPreview();
                    }

                    if (!torchEnabled) {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParams);
                        camera.startPreview();
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera = null;
                    }
                } catch (Exception e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        // camera2 torch method, Marshmallow and later
        else {
            try {
                // From Marshmallow CameraManager.setTorchMode switches the flash without opening
                // the camera. Only the first listed camera is tried, and it is skipped if it has
                // no flash. Any error is ignored.
                CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIds = cm.getCameraIdList();

                // if there are cameras, try to turn torch on/off for first camera
                if (cameraIds != null && cameraIds.length > 0) {
                    if (hasFlash(cameraIds[0], cm))
                        cm.setTorchMode(cameraIds[0], torchEnabled);
                }
            } catch (Throwable e) {
            }
        }
    }

    // determine if camera has flash
    private boolean hasFlash(String id, CameraManager cm) {
        // FLASH_INFO_AVAILABLE is a Boolean. If the characteristics have no value for it, unboxing
        // the null throws, and the catch returns false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            else
                return false;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // release camera and sound
        try {
            // closeWallet may already have unregistered the receiver, and this call then throws.
            unregisterReceiver(closeReceiver);
        } catch (Exception ex) {
        }
        lockWidget = null;

        // The camera is still held only when the torch was left on below Marshmallow.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        // soundPool is null when no pin was set at creation.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    // enable/disable lock widget
    private void setWidgetsVisible(boolean visible) {
        // true hides the lock widget, banner, clock and torch for pin entry. false shows them
        // again and resets the lock widget before it can be used again.
        if (visible) {
            lockWidget.setVisibility(View.GONE);
            if (adBanner != null)
                adBanner.setVisibility(View.GONE);
            contentContainer.findViewWithTag("time_widget").setVisibility(View.GONE);
            if (AppUtils.getBoolean("show_torch", true, Wallet.this))
                torchButton.setVisibility(View.GONE);
        } else {
            lockWidget.setVisibility(View.VISIBLE);
            if (adBanner != null)
                adBanner.setVisibility(View.VISIBLE);
            contentContainer.findViewWithTag("time_widget").setVisibility(View.VISIBLE);
            if (AppUtils.getBoolean("show_torch", true, Wallet.this))
                torchButton.setVisibility(View.VISIBLE);
            lockWidget.reset();
        }
    }

    // enable/disable pin widget
    private void setPinVisible(boolean visible) {
        // Like setWidgetsVisible, true hides and false shows; alpha is set to fully opaque either
        // way.
        if (visible) {
            pinContainer.setVisibility(View.GONE);
            pinContainer.setAlpha(1.0f);
        } else {
            pinContainer.setVisibility(View.VISIBLE);
            pinContainer.setAlpha(1.0f);
        }
    }

    // unhook broadcastreceiver and close window
    private void closeWallet() {
        try {
            // Unregistering first means a later close broadcast cannot run this again once the
            // overlay is gone.
            unregisterReceiver(closeReceiver);
        } catch (Exception ex) {
        }
        // The overlay belongs to the application's window manager, not to this activity's window,
        // so finish alone would not take it off the screen.
        windowManager.removeView(rootView);
        finish();
    }

    // get if pin code has been set up
    private boolean isPinSet() {
        // "pin" holds "-1" when no pin is stored; any other value counts as set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String code = prefs.getString("pin", "-1");

        if (code.equals("-1"))
            return false;

        return true;
    }

    // get what is the pin code
    private String getPin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored pin is a hash, which only AppUtils.pinMatches can check an entry against.
        return prefs.getString("pin", "-1");
    }

    /**
     * Returns false at the first permission not granted. Below Marshmallow no check runs, and a
     * null context or permission list also gives true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
