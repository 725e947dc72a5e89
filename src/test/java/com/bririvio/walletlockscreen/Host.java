package com.bririvio.walletlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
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
