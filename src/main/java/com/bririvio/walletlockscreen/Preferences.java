/*
 * Settings screen built from R.xml.activity_preferences, with footer buttons added below the
 * preference list that open the wallpaper screens, the top-apps list, more apps, rating, sharing
 * and a privacy-policy popup. It loads one StartApp interstitial in onCreate and shows it once
 * loaded, either as soon as loading finishes when the launching Intent set "show_ad_after_load",
 * or on a later "lock_list" change. As a listener on the shared preferences it passes the
 * "enable_lock" value to AppUtils.setLockEnabled after every change. If the lock is enabled at
 * creation, it also prompts for the overlay permission and several runtime permissions and handles
 * the grant result in onRequestPermissionsResult under request code 1001.
 */
package com.bririvio.walletlockscreen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One interstitial per activity instance, created in onCreate after the SDK is initialised.
     */
    private StartAppAd interstitialAd;
    /**
     * adLoaded is set by the load callback; adShown stops the "lock_list" path from showing the ad
     * a second time; showAdAfterLoad comes from the launching Intent; loadAdOnCreate is never
     * changed here, so loading always starts in onCreate.
     */
    private boolean adShown = false, showAdAfterLoad = false, loadAdOnCreate = true, adLoaded = false;


    /**
     * Does nothing until the ad has loaded; otherwise shows it and sets adShown, which
     * onSharedPreferenceChanged checks.
     */
    private void showAdIfReady() {
        if (adLoaded) {
            interstitialAd.showAd(Preferences.this);
            adShown = true;
        }
    }

    private void loadAd() {
        // Completion is reported through these callbacks, not by the return of loadAd.
        interstitialAd.loadAd(new AdEventListener() {

            @Override
            public void onReceiveAd(Ad arg0) {
                adLoaded = true;
                // Callers that passed "show_ad_after_load", such as the wallpaper save in
                // SetOnlineWallpaper, get the ad as soon as it arrives.
                if (showAdAfterLoad)
                    showAdIfReady();
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0) {
                // A failed load is not retried here, so neither show path does anything
                // afterwards.
                adLoaded = false;
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the StartAppAd is built and before any load.
        StartAppSDK.init(Preferences.this, "YOUR_STARTAPP_APP_ID", false);
        interstitialAd = new StartAppAd(Preferences.this);
        if (loadAdOnCreate)
            loadAd();
        // Extras are null when the screen is opened without any, and showAdAfterLoad then stays
        // false. The flag is read after loadAd has started; onReceiveAd reads it only once loading
        // completes.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            showAdAfterLoad = b.getBoolean("show_ad_after_load");

        }
        addPreferencesFromResource(R.xml.activity_preferences);
        // Footer widgets are created in code rather than in the preferences XML and are appended
        // to the list further down.
        ImageButton more = new ImageButton(this);
        ImageButton rate = new ImageButton(this);
        Button share = new Button(this);
        Button policy = new Button(this);

        policy.setText("Privacy Policy");
        share.setText("Please Share :-)");
        rate.setImageResource(R.drawable.rate_it);
        more.setImageResource(R.drawable.more_apps);
        rate.setScaleType(ScaleType.FIT_CENTER);
        rate.setBackgroundColor(Color.TRANSPARENT);
        share.setBackgroundResource(R.drawable.btn_rounded);
        share.setTextColor(Color.WHITE);
        policy.setBackgroundResource(R.drawable.btn_rounded);
        policy.setTextColor(Color.WHITE);
        more.setScaleType(ScaleType.FIT_CENTER);
        more.setBackgroundColor(Color.TRANSPARENT);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openMoreApps(getApplicationContext());
            }
        });
        rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.rateApp(getApplicationContext());
            }
        });
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareApp(Preferences.this);

            }
        });
        policy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; the PopupWindow below supplies the full-screen size.
                View popupView = layoutInflater.inflate(R.layout.policy_popup, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);

                Button btnDismiss = (Button) popupView.findViewById(R.id.close);
                TextView txtPolicy = (TextView) popupView.findViewById(R.id.txtPolicy);
                // The policy string resource is parsed as HTML so its markup is shown as styled
                // text.
                txtPolicy.setText(Html.fromHtml(getResources().getString(R.string.policy)));
                // Lets long policy text scroll inside the TextView.
                txtPolicy.setMovementMethod(new ScrollingMovementMethod());
                btnDismiss.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });


                // The list view only provides the window token; the popup is shown in its own
                // window.
                popupWindow.showAtLocation(getListView(), Gravity.CENTER_HORIZONTAL, 0, 0);

            }
        });
        Button setWallpaper = new Button(this);
        setWallpaper.setText("Select Custom Wallpaper");
        setWallpaper.setBackgroundResource(R.drawable.btn_rounded);
        setWallpaper.setTextColor(Color.WHITE);
        setWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Preferences.this, MainActivity.class);
                startActivity(intent);
                // This screen finishes, so it is not left beneath the wallpaper screen;
                // SetOnlineWallpaper starts a new Preferences when it is done.
                finish();
            }
        });
        Button selectWallpaper = new Button(this);
        selectWallpaper.setText("Select Wallpaper Online");
        selectWallpaper.setBackgroundResource(R.drawable.btn_rounded);
        selectWallpaper.setTextColor(Color.WHITE);
        selectWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Preferences.this, WallpaperOnlineActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button topApps = new Button(this);
        topApps.setText("Today's Top Apps - Just For You");
        topApps.setBackgroundResource(R.drawable.btn_rounded);
        topApps.setTextColor(Color.WHITE);
        topApps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the wallpaper buttons this one keeps the settings screen open, so Back
                // returns here.
                Intent intent = new Intent(Preferences.this, TopTenApps.class);
                startActivity(intent);
            }
        });

        final View spacer = new View(this);
        // Leaves a small gap below the last footer button.
        spacer.setMinimumHeight(5);
        // Footers appear in the order they are added, wallpaper buttons first and the spacer last.
        ListView listView = getListView();
        listView.addFooterView(setWallpaper);
        listView.addFooterView(selectWallpaper);
        listView.addFooterView(topApps);
        listView.addFooterView(more);
        listView.addFooterView(rate);
        listView.addFooterView(share);
        listView.addFooterView(policy);
        listView.addFooterView(spacer);
        // From here on, every preference change calls onSharedPreferenceChanged; onDestroy removes
        // the registration.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AppRater.showRateIfNeeded(this);


        // The "set_pin" key must exist in R.xml.activity_preferences, or the listener call below
        // fails with a null reference.
        Preference setPin = findPreference("set_pin");
        setPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(Preferences.this, PinSetup.class);
                startActivity(i);
                return true;
            }

        });
        // Permission prompts appear only when the lock is already enabled as the screen opens;
        // turning it on later only reaches setLockEnabled through the change listener.
        if (prefs.getBoolean("enable_lock", false)) {
            Context c = getApplicationContext();
            AppUtils.setLockEnabled(c, true);
            final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            // The overlay check uses Settings.canDrawOverlays, which exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    new LovelyStandardDialog(this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.noti_icon)
                            .setMessage("Please enable the 'Display/Draw over other apps' option in settings. Else the lock-screen will not work.")
                            .setTopColorRes(R.color.color_belize_hole)
                            .setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    // A package URI opens the overlay setting for this app rather
                                    // than the general list.
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).show();
                }
            }
            // Checked independently of the overlay dialog, so both dialogs can show one after the
            // other.
            if (!hasPermissions(this, permissions)) {
                new LovelyStandardDialog(this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.noti_icon)
                        .setMessage("Please grant all the requested permissions for the app to work properly.")
                        .setTopColorRes(R.color.color_belize_hole)
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Code 1001 is the one onRequestPermissionsResult handles; other
                                // codes are ignored there.
                                ActivityCompat.requestPermissions(Preferences.this, permissions, 1001);
                            }
                        }).show();
            }

        }

    }


    /**
     * Called for every changed key. A "lock_list" change may show the ad, and "enable_lock" is
     * re-applied through setLockEnabled whatever key changed.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("lock_list")) {
            // Shows the ad only once, and only if it has already loaded; if it has not, nothing
            // retries when it arrives.
            if (adLoaded && !adShown && loadAdOnCreate)
                showAdIfReady();
        }
        // A missing "enable_lock" counts as false, so the lock is disabled.
        if (!prefs.getBoolean("enable_lock", false)) {
            Context c = getApplicationContext();
            AppUtils.setLockEnabled(c, false);
        } else {
            Context c = getApplicationContext();
            AppUtils.setLockEnabled(c, true);
        }

    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate; a finished screen no longer reacts to changes.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // Android returns empty arrays when the request is interrupted, which leads to the
                // second dialog.
                if (grantResults.length > 0) {
                    boolean all = true;
                    // Any single denial, for example one of the five refused, sets all to false.
                    for (int i = 0; i <= grantResults.length - 1; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            all = false;
                    }
                    if (!all) {
                        new LovelyStandardDialog(Preferences.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("You have not granted all the permissions required for this app. App may not work as expected! If you have mistakenly revoked the permissions, you can go to application settings to manually grant all the permissions.")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("Open Application Settings", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // NEW_TASK starts the system settings screen in its own
                                        // task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("CANCEL", null).show();
                    }
                } else {
                    new LovelyStandardDialog(Preferences.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.noti_icon)
                            .setMessage("You have not granted the permissions required for this app. App will not work as expected! If you have mistakenly revoked the permissions, you can go to application settings to manually grant all the permissions.")
                            .setTopColorRes(R.color.color_belize_hole)
                            .setPositiveButton("Open Application Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).setNegativeButton("CANCEL", null).show();
                }
            }
            break;
        }
    }

    /**
     * Before API 23 runtime permissions are granted at install, so the method returns true; it
     * also returns true when context or permissions is null.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
