package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: settings from the default preferences that Preferences writes, starting and
 * stopping LockService, the lock screen's overlay window, the stored PIN's hash and the store
 * links.
 */
public class AppUtils {

    /**
     * Cleared by LockService when it shows the wallet; a launch kept for after a call.
     */
    public static boolean walletPending = false;
    /**
     * Set when Wallet closes itself for an incoming call.
     */
    public static boolean autoUnlocked = false;

    private static final String START_ACTION = "in.bririvio.phoneledflash.startforeground";
    private static final String STOP_ACTION = "in.bririvio.phoneledflash.stopforeground";
    private static final String STORE_PAGE = "market://details?id=";

    private static SharedPreferences settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return settings(context).getBoolean(key, defaultValue);
    }

    public static boolean getBooleanSetting(String key, boolean defaultValue, Context context) {
        return getBoolean(key, defaultValue, context);
    }

    public static String getString(String key, String defaultValue, Context context) {
        return settings(context).getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue, Context context) {
        return settings(context).getInt(key, defaultValue);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Starts LockService in the foreground with its start action, or hands it the stop action.
     */
    public static void setLockEnabled(Context context, boolean enabled) {
        Intent intent = new Intent(context, LockService.class);
        if (enabled) {
            intent.setAction(START_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } else {
            intent.setAction(STOP_ACTION);
            context.startService(intent);
        }
    }

    public static void enableLockScreen(Context context, boolean enabled) {
        setLockEnabled(context, enabled);
    }

    public static void restartLock(Context context, boolean enabled) {
        setLockEnabled(context, enabled);
    }

    /**
     * A touchable full screen overlay that shows over the keyguard.
     */
    @SuppressWarnings("deprecation")
    public static WindowManager.LayoutParams getWindowParams(boolean fullscreen) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (fullscreen)
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, flags, PixelFormat.TRANSLUCENT);
    }

    private static final String PIN_HASH = "pbkdf2$";

    /**
     * A one-way PBKDF2 hash of the PIN under a random salt, so the stored text does not give the
     * PIN back.
     */
    public static String hashPin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return PIN_HASH + Base64.encodeToString(salt, Base64.NO_WRAP) + "$" + pbkdf2(pin, salt);
    }

    /**
     * Checks a PIN against the stored text: a hash from hashPin, or the AES text that encrypt wrote
     * before PINs were hashed. The "-1" marker matches no PIN.
     */
    public static boolean pinMatches(String pin, String stored) {
        if (!stored.startsWith(PIN_HASH))
            return pin.equals(decrypt(stored, "wallet_key", "5822"));
        String[] parts = stored.split("\\$");
        return parts.length == 3
                && MessageDigest.isEqual(pbkdf2(pin, Base64.decode(parts[1], Base64.NO_WRAP)).getBytes(), parts[2].getBytes());
    }

    private static String pbkdf2(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES with a key made from key and salt; a random IV leads the Base64 output. PINs stored
     * earlier are in this form.
     */
    public static String encrypt(String text, String key, String salt) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, salt, iv).doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text that encrypt did not make with this key and salt gives "", which no PIN matches.
     */
    public static String decrypt(String text, String key, String salt) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            byte[] iv = Arrays.copyOfRange(in, 0, 16);
            return new String(cipher(Cipher.DECRYPT_MODE, key, salt, iv).doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String salt, byte[] iv) throws Exception {
        byte[] secret = MessageDigest.getInstance("SHA-256").digest((salt + key).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Opens the store page in its own task, behind the lock screen until it is unlocked.
     */
    public static void scheduleUpdate(Context context) {
        rateApp(context);
    }

    public static void openMoreApps(Context context) {
        open(context, "market://search?q=pub:Bririvio");
    }

    public static void rateApp(Context context) {
        open(context, STORE_PAGE + context.getPackageName());
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, "Share via"));
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
