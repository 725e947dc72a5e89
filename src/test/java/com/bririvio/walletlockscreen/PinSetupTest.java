/*
 * Works PinSetup's screen as a user would: it taps keys on the PIN pad through Host.typePin, reads
 * the title and answers each AlertDialog the screen raises. It then checks the "pin" preference
 * through AppUtils.pinMatches. A stored "-1" means no PIN: with none stored the screen opens in
 * set mode, otherwise in enter mode. A correct entry swaps the pad for the change and clear
 * buttons. Each test starts from empty preferences unless it writes a PIN first.
 */
package com.bririvio.walletlockscreen;

import static com.bririvio.walletlockscreen.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setting, verifying, changing and clearing the PIN, and how it is stored. */
@RunWith(RobolectricTestRunner.class)
public class PinSetupTest {

    private PinSetup screen;

    /**
     * A new activity for each open, so after a finish the next screen reads the stored PIN again.
     */
    private void open() {
        screen = Robolectric.buildActivity(PinSetup.class).setup().get();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString();
    }

    private void type(String pin) {
        typePin(screen.findViewById(R.id.pin_lock_view), pin);
    }

    /** Checks the dialog's message and answers it. */
    private static void answer(String message, int button) {
        // The latest AlertDialog is the one the last key press raised; press settles afterwards,
        // so the dialog's click handler has run before the test goes on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        press(dialog, button);
    }

    private static boolean stored(String pin) {
        // The "-1" default matches no PIN, so this is false while nothing is stored.
        return AppUtils.pinMatches(pin, settings().getString("pin", "-1"));
    }

    @Test
    public void setVerifyChangeAndClearPin() {
        open();
        assertEquals("Set PIN", title());
        type("1234");
        assertEquals("Re-enter PIN", title());
        type("1234");
        assertTrue(stored("1234"));
        String hash = settings().getString("pin", null);
        assertFalse(hash.contains("1234"));
        // decrypt returns "" for text that encrypt did not make with this key and salt, so this
        // shows the new value is in the hashed form and not the older AES form.
        assertEquals("", AppUtils.decrypt(hash, "wallet_key", "5822"));
        answer("PIN changed successfully!", AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        open();
        assertEquals("Enter PIN", title());
        type("1111");
        answer("Incorrect PIN", AlertDialog.BUTTON_POSITIVE);
        // After a wrong PIN the buttons stay hidden; only the correct entry swaps the containers.
        assertEquals(View.GONE, screen.findViewById(R.id.button_container).getVisibility());
        type("1234");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pin_lock_container).getVisibility());

        screen.findViewById(R.id.btnChangePin).performClick();
        assertEquals("Enter new PIN", title());
        type("4321");
        assertEquals("Re-enter new PIN", title());
        type("4321");
        answer("PIN changed successfully!", AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored("4321"));

        open();
        type("4321");
        screen.findViewById(R.id.btnClearPin).performClick();
        answer("Are you sure you want to clear the PIN?", AlertDialog.BUTTON_POSITIVE);
        // Clearing writes the "-1" marker back rather than removing the key.
        assertEquals("-1", settings().getString("pin", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mismatchedReentryStartsOverAndStoresNothing() {
        open();
        type("1234");
        type("5678");
        answer("PIN's do not match", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Set PIN", title());
        // The "-1" default makes this pass whether the key is missing or holds the marker.
        assertEquals("-1", settings().getString("pin", "-1"));
        type("5678");
        type("5678");
        assertTrue(stored("5678"));
    }

    @Test
    public void mismatchedNewPinKeepsOldOneAndNoKeepsIt() {
        // Seeds the older AES form, showing that PinSetup still accepts it and that a failed
        // change or a declined clear leaves it as it was.
        settings().edit().putString("pin", AppUtils.encrypt("1234", "wallet_key", "5822")).commit();
        open();
        type("1234");
        screen.findViewById(R.id.btnChangePin).performClick();
        type("4321");
        type("4312");
        answer("PIN's do not match", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter new PIN", title());
        assertTrue(stored("1234"));

        screen.findViewById(R.id.btnClearPin).performClick();
        answer("Are you sure you want to clear the PIN?", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(stored("1234"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void storedPinIsSaltedHashAndEarlierEncryptedPinStillMatches() {
        // Every hashPin call draws a new 16-byte salt, so the same PIN hashes to different text,
        // yet each hash still matches it.
        String first = AppUtils.hashPin("0000");
        String second = AppUtils.hashPin("0000");
        assertNotEquals(first, second);
        assertTrue(AppUtils.pinMatches("0000", second));
        assertFalse(AppUtils.pinMatches("0001", first));
        assertTrue(AppUtils.pinMatches("0000", AppUtils.encrypt("0000", "wallet_key", "5822")));
        // Under another key, decrypt gives "" and not "0000". "-1" and a plain "0000" lack the
        // hash prefix and go to decrypt: "0000" decodes to three bytes, so doFinal gets offset 16
        // and length -13, throws, and the result is "" again.
        assertFalse(AppUtils.pinMatches("0000", AppUtils.encrypt("0000", "other_key", "5822")));
        assertFalse(AppUtils.pinMatches("0000", "-1"));
        assertFalse(AppUtils.pinMatches("0000", "0000"));
    }
}
