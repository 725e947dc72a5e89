package com.bririvio.walletlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the tests do as the Android host and its user: settle the main thread, find and press views. */
final class Host {

    static final String START = "in.bririvio.phoneledflash.startforeground";
    static final String STOP = "in.bririvio.phoneledflash.stopforeground";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs what is due on the main thread and a few frames. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Settles until the condition holds, while background threads (network, loaders) work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /**
     * The lock screen's needs: its runtime permissions and the overlay permission. Frames run only
     * as the clock moves, since Wallet's layout listener asks for a new layout on every pass.
     */
    static void allowLockScreen() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowChoreographer.setPaused(true);
    }

    /** The latest overlay window added through the window manager, the activities' own left out. */
    static ViewGroup overlay() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        ViewGroup overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (!view.getClass().getName().contains("DecorView"))
                overlay = (ViewGroup) view;
        return overlay;
    }

    /** The first view in the tree, depth first, that passes the test. */
    static View first(View root, Predicate<View> test) {
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    static View withText(View root, String text) {
        return first(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** Presses a dialog's button; the dialog hands the press on through the main thread. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /** Presses the keys of a PIN pad. */
    static void typePin(View pad, String pin) {
        for (char key : pin.toCharArray())
            withText(pad, String.valueOf(key)).performClick();
    }

    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }
}
