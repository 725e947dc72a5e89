/*
 * Opens Preferences under Robolectric and drives it as a user would: it clicks list rows and the
 * footer buttons, answers the overlay and permission dialogs, and calls onRequestPermissionsResult
 * directly. It also reopens the screen to count launches for the rate prompt. Results are read
 * from the started activity and service queues, from ShadowDialog's list of shown dialogs and from
 * the preferences. The @Before method turns interstitials off, so in most tests the only dialogs
 * come from permissions or the rate prompt. The two interstitial tests switch them back on.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen: its list, footer buttons, permission prompts, rate prompt and interstitial. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The five permissions, in the order Preferences asks for them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void noAds() {
        // interstitialAvailable is a static flag that outlives a test, so each test starts with no
        // ad loaded.
        StartAppAd.interstitialAvailable = false;
    }

    private static Preferences open() {
        // A bare ACTION_MAIN, the way the launcher opens the screen; the other overload lets a
        // test add the "show_ad_after_load" extra.
        return open(new Intent(Intent.ACTION_MAIN));
    }

    private static Preferences open(Intent intent) {
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Runs the dialogs and messages that setup posted, so a test sees them as soon as open
        // returns.
        settle();
        return preferences;
    }

    /** The footer views, in the order they are shown below the settings. */
    private static List<View> footers(Preferences preferences) {
        ListView list = preferences.getListView();
        ListAdapter adapter = list.getAdapter();
        List<View> footers = new ArrayList<>();
        // The footers are the last getFooterViewsCount positions of the list's adapter. With N
        // setting rows and seven footers, i runs from N to N + 6, and getView returns each footer
        // view itself.
        for (int i = adapter.getCount() - list.getFooterViewsCount(); i < adapter.getCount(); i++)
            footers.add(adapter.getView(i, null, list));
        return footers;
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertOpensSettings(String action) {
        Intent settingsScreen = nextActivity();
        assertEquals(action, settingsScreen.getAction());
        // A package: URI points the system screen at this app.
        assertEquals("package:com.bririvio.walletlockscreen", settingsScreen.getDataString());
    }

    @Test
    public void launcherShowsSettingsAndFooterButtonsThatOpenTheirScreens() {
        Preferences preferences = open();
        for (String key : new String[]{"enable_lock", "lock_list", "set_pin", "fullscreen", "show_torch",
                "enable_vibration", "enable_sound", "auto_unlock_receive"})
            assertNotNull(key, preferences.findPreference(key));
        List<View> footers = footers(preferences);
        assertEquals("Select Custom Wallpaper", ((Button) footers.get(0)).getText().toString());
        assertEquals("Privacy Policy", ((Button) footers.get(6)).getText().toString());

        // The wallpaper footer starts MainActivity and also finishes the settings screen.
        footers.get(0).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(preferences.isFinishing());
        footers.get(1).performClick();
        assertEquals(WallpaperOnlineActivity.class.getName(), nextActivity().getComponent().getClassName());
        footers.get(2).performClick();
        assertEquals(TopTenApps.class.getName(), nextActivity().getComponent().getClassName());

        ListView list = preferences.getListView();
        // Position 2 is the set_pin row; position 0, used in the next test, is enable_lock.
        list.performItemClick(null, 2, 0);
        assertEquals(PinSetup.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void enableLockStartsServiceAndDisablingStopsIt() {
        Preferences preferences = open();
        ListView list = preferences.getListView();

        // Clicking the checkbox row turns it on and sends START; the second click turns it off and
        // sends STOP through startService.
        list.performItemClick(null, 0, 0);
        assertTrue(settings().getBoolean("enable_lock", false));
        Intent start = nextService();
        assertEquals(START, start.getAction());
        assertEquals(LockService.class.getName(), start.getComponent().getClassName());

        list.performItemClick(null, 0, 0);
        assertEquals(STOP, nextService().getAction());
    }

    @Test
    public void lockOnAsksForOverlayAndPermissionsAndRefusalOffersAppSettings() {
        // With the lock already on, opening the screen starts the service and shows two prompts.
        settings().edit().putBoolean("enable_lock", true).commit();
        Preferences preferences = open();
        assertEquals(START, nextService().getAction());

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Both prompts are taken from the end of the shown list, the overlay prompt just before
        // the permissions prompt.
        AlertDialog overlay = (AlertDialog) dialogs.get(dialogs.size() - 2);
        AlertDialog permissions = (AlertDialog) dialogs.get(dialogs.size() - 1);
        assertTrue(message(overlay).contains("Display/Draw over other apps"));
        press(overlay, AlertDialog.BUTTON_POSITIVE);
        assertOpensSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        press(permissions, AlertDialog.BUTTON_POSITIVE);
        assertFalse(permissions.isShowing());
        // Request code 1001 carries all five permissions at once.
        assertArrayEquals(PERMISSIONS, shadowOf(preferences).getLastRequestedPermission().requestedPermissions);
        assertEquals(1001, shadowOf(preferences).getLastRequestedPermission().requestCode);

        // PERMISSION_GRANTED is 0, so the one DENIED entry is what brings the "not granted all"
        // warning; its positive button opens the app's details screen.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, 0, 0, 0};
        preferences.onRequestPermissionsResult(1001, PERMISSIONS, results);
        AlertDialog warning = latestAlert();
        assertTrue(message(warning).startsWith("You have not granted all the permissions"));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertOpensSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void permissionAnswersPickTheirWarning() {
        Preferences preferences = open();
        int shown = ShadowDialog.getShownDialogs().size();

        // All five entries are 0, that is all granted, so no new dialog is shown.
        preferences.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Empty arrays lead to a second warning text, and its negative button only dismisses it,
        // starting nothing.
        preferences.onRequestPermissionsResult(1001, new String[0], new int[0]);
        AlertDialog warning = latestAlert();
        assertTrue(message(warning).startsWith("You have not granted the permissions"));
        press(warning, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(warning.isShowing());
        assertNull(nextActivity());
    }

    @Test
    public void lockOnWithEverythingGrantedAsksNothing() {
        settings().edit().putBoolean("enable_lock", true).commit();
        // Every permission is granted and drawing over other apps is allowed, and @Before has
        // removed the ad, so opening shows no dialog at all.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        open();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void footerActionsOpenStoreShareAndPolicy() {
        List<View> footers = footers(open());

        // Footers 3 to 6 are more apps, rate, share and privacy policy.
        footers.get(3).performClick();
        Intent more = nextActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("market://search?q=pub:"));
        footers.get(4).performClick();
        assertEquals("market://details?id=com.bririvio.walletlockscreen", nextActivity().getDataString());
        footers.get(5).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.bririvio.walletlockscreen"));

        footers.get(6).performClick();
        // The policy opens in a PopupWindow, not a dialog, and its close button hides it.
        PopupWindow policy = shadowOf(app()).getLatestPopupWindow();
        assertTrue(policy.isShowing());
        View content = policy.getContentView();
        assertTrue(((TextView) content.findViewById(R.id.txtPolicy)).getText().toString().contains("Privacy Policy"));
        content.findViewById(R.id.close).performClick();
        assertFalse(policy.isShowing());
    }

    private static Dialog ratePrompt() {
        // Counts a dialog as the rate prompt only if it is showing and has a "Remind me later"
        // view, so permission or ad dialogs return null here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), "Remind me later") != null ? dialog : null;
    }

    @Test
    public void ratePromptComesOnFourthOpening() {
        // Openings one to three show no prompt; the fourth shows it, and its rate button opens the
        // store page and dismisses the prompt.
        for (int i = 0; i < 3; i++) {
            open();
            assertNull(ratePrompt());
        }
        open();
        Dialog prompt = ratePrompt();
        assertNotNull(prompt);
        withText(prompt.getWindow().getDecorView(), "Rate Lock Screen - Wallet Theme:-)").performClick();
        assertEquals("market://details?id=com.bririvio.walletlockscreen", nextActivity().getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void ratePromptLaterComesBackAndNeverStopsIt() {
        // A launch_count of 3 in the "apprater" preferences makes the next open the fourth.
        // "Remind me later" lets the prompt return on the next open, and "No, thanks" stops it
        // from then on.
        app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 3).commit();
        open();
        withText(ratePrompt().getWindow().getDecorView(), "Remind me later").performClick();
        open();
        Dialog prompt = ratePrompt();
        withText(prompt.getWindow().getDecorView(), "No, thanks / Already Rated").performClick();
        assertFalse(prompt.isShowing());
        open();
        assertNull(ratePrompt());
    }

    @Test
    public void interstitialShowsAfterSaveOnceLoaded() {
        StartAppAd.interstitialAvailable = true;
        // With an ad available, the "show_ad_after_load" extra makes the screen show an
        // "Advertisement" dialog once loading ends.
        open(new Intent().putExtra("show_ad_after_load", true));
        assertEquals("Advertisement", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void interstitialShowsOnceOnStyleChangeAndNeverWithoutAd() {
        // The first style change shows one interstitial and the second adds none. Then a new
        // screen with the extra but no ad available, and another style change, still leave the
        // count at 1, since ShadowDialog's list spans the whole test.
        StartAppAd.interstitialAvailable = true;
        Preferences preferences = open();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        ListPreference style = (ListPreference) preferences.findPreference("lock_list");
        style.setValue("red");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        style.setValue("blue");
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        StartAppAd.interstitialAvailable = false;
        preferences = open(new Intent().putExtra("show_ad_after_load", true));
        ((ListPreference) preferences.findPreference("lock_list")).setValue("green");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
