/*
 * Lets the user set, verify, change or clear the lock PIN kept in the default SharedPreferences
 * under "pin". A string field, mode, drives a small state machine inside the PinLockView
 * completion callback. With no stored PIN the user types a PIN twice ("NoPin", then "ReNoPin"),
 * and its hash is saved only when both entries match. With a stored PIN the current one must be
 * entered first ("VerifyPin"); a match swaps the keypad for a Clear/Change button row, and Change
 * runs the same two-entry confirmation through "ChangePin" and "ReChangePin". A SoundPool plays a
 * click on each digit change and each completed entry, and onDestroy releases it.
 */
package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class PinSetup extends Activity {

    /**
     * Created near the end of onCreate, after the listener is attached; playClickSound uses it
     * without a null check.
     */
    private SoundPool soundPool;
    private int clickSoundId;
    /**
     * One of "NoPin", "ReNoPin", "VerifyPin", "ChangePin" or "ReChangePin", compared with equals;
     * any other value makes onComplete only play the click.
     */
    private String mode;
    /**
     * Plain-text first entry of a set or change pair, kept until the second entry is compared and
     * overwritten by each new first entry.
     */
    private String firstPin;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        Button btnCancelPin = (Button)findViewById(R.id.btnCancelPin);
        btnCancelPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PinSetup.this);
        // "-1" is the no-PIN marker, and clearing writes the same marker back. Any other value is
        // taken to be a stored PIN that AppUtils.pinMatches checks.
        final String storedPin = prefs.getString("pin","-1");
        final LinearLayout pinContainer = (LinearLayout)findViewById(R.id.pin_lock_container);
        final LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.button_container);
        // Clear and Change stay hidden until the current PIN is verified, so they can only be
        // reached through the "VerifyPin" success branch.
        buttonContainer.setVisibility(View.GONE);
        // The starting mode depends only on the value read once here; later saves in this screen
        // do not change storedPin.
        if(!storedPin.equals("-1")){
            mode = "VerifyPin";
            tvTitle.setText("Enter PIN");
        } else {
            mode = "NoPin";
            tvTitle.setText("Set PIN");
        }
        final PinLockView pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        // onComplete runs once the view's full PIN length has been typed; onPinChange runs on each
        // digit added or removed.
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                AppUtils.log("wallet_", "PIN entered");
                if(mode.equals("NoPin")){
                    // First entry of a new PIN; it is kept and the same keypad is reused for the
                    // confirmation.
                    firstPin = pin;
                    tvTitle.setText("Re-enter PIN");
                    // Clears the typed digits and dots so the confirmation starts empty.
                    pinLockView.resetPinLockView();
                    mode = "ReNoPin";
                } else if(mode.equals("ReNoPin")){
                    // Raw entries are compared before hashing: 1234 then 1234 saves, while 1234
                    // then 1243 goes to the mismatch dialog.
                    if(pin.equals(firstPin)){
                        SharedPreferences.Editor editor = prefs.edit();
                        // Only a one-way hash is stored; the "VerifyPin" branch and the lock
                        // screen check entries against it with AppUtils.pinMatches.
                        editor.putString("pin", AppUtils.hashPin(pin));
                        // commit writes synchronously, so the hash is stored before the success
                        // dialog appears; its boolean result is not checked.
                        editor.commit();
                        new LovelyStandardDialog(PinSetup.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("PIN changed successfully!")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                }).show();
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Any exception, including a null Vibrator from getSystemService, is
                        // swallowed so the dialog below still appears.
                        try{
                            v.vibrate(500);
                        } catch (Exception e){}
                        new LovelyStandardDialog(PinSetup.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("PIN's do not match")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        pinLockView.resetPinLockView();
                                        // Returns to "NoPin" so both entries are asked for again,
                                        // not just the confirmation.
                                        mode = "NoPin";
                                        tvTitle.setText("Set PIN");
                                    }
                                }).show();
                    }
                } else if(mode.equals("VerifyPin")){
                    // Checks against storedPin as read in onCreate, not the current preference
                    // value.
                    if(AppUtils.pinMatches(pin, storedPin)){
                        // On success the keypad is hidden and the Clear/Change row shown; mode
                        // stays "VerifyPin" until Change is pressed.
                        pinContainer.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.VISIBLE);
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        try{
                            v.vibrate(500);
                        } catch (Exception e){}
                        new LovelyStandardDialog(PinSetup.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("Incorrect PIN")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        pinLockView.resetPinLockView();
                                        // Stays in "VerifyPin", so the next completed entry is
                                        // checked against storedPin again.
                                        mode = "VerifyPin";
                                        tvTitle.setText("Enter PIN");
                                    }
                                }).show();
                    }
                } else if(mode.equals("ChangePin")){
                    // Reached only after btnChangePin, which is visible only after a successful
                    // verification.
                    firstPin = pin;
                    tvTitle.setText("Re-enter new PIN");
                    pinLockView.resetPinLockView();
                    pinLockView.resetPinLockView();
                    mode = "ReChangePin";
                } else if(mode.equals("ReChangePin")){
                    if(pin.equals(firstPin)){
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored with the same hash as the set path, so the lock screen's
                        // AppUtils.pinMatches check works for both.
                        editor.putString("pin", AppUtils.hashPin(pin));
                        editor.commit();
                        new LovelyStandardDialog(PinSetup.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("PIN changed successfully!")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                }).show();
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        try{
                            v.vibrate(500);
                        } catch (Exception e){}
                        new LovelyStandardDialog(PinSetup.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.noti_icon)
                                .setMessage("PIN's do not match")
                                .setTopColorRes(R.color.color_belize_hole)
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        pinLockView.resetPinLockView();
                                        // Back to the first step of the change flow, so the new
                                        // PIN must be typed twice again.
                                        mode = "ChangePin";
                                        tvTitle.setText("Enter new PIN");
                                    }
                                }).show();
                    }
                }
                // Runs after every branch, including those that have just opened a dialog.
                playClickSound();
            }

            @Override
            public void onEmpty() {
                // An emptied PIN has no effect on mode.
                AppUtils.log("wallet_", "Empty!");
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                // Clicks on every digit added or removed.
                playClickSound();
            }
            
        });

        // Without this the typed digits show no dot feedback.
        pinLockView.attachIndicatorDots((IndicatorDots) findViewById(R.id.indicator_dots));

        // At most one stream plays at a time, on the system audio stream. load is asynchronous, so
        // a click requested before loading completes may not sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        clickSoundId = soundPool.load(this, R.raw.click, 1);

        Button btnClearPin = (Button)findViewById(R.id.btnClearPin);
        Button btnChangePin = (Button)findViewById(R.id.btnChangePin);

        // Clearing is reachable only from the button row, so only after the current PIN was
        // verified.
        btnClearPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LovelyStandardDialog(PinSetup.this)
                        .setTitle(R.string.app_name)
                        .setMessage("Are you sure you want to clear the PIN?")
                        .setIcon(R.drawable.noti_icon)
                        .setTopColorRes(R.color.color_belize_hole)
                        .setPositiveButton("YES", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences.Editor editor = prefs.edit();
                                // Writes the "-1" marker rather than removing the key; reads use
                                // the same "-1" default, so both mean no PIN.
                                editor.putString("pin", "-1");
                                editor.commit();
                                // Finishes right away, so the next launch starts in "NoPin" with
                                // "Set PIN".
                                finish();
                            }
                        })
                        .setNegativeButton("NO", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .show();
            }
        });

        btnChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = "ChangePin";
                buttonContainer.setVisibility(View.GONE);
                pinContainer.setVisibility(View.VISIBLE);
                // Clears the digits left from verification before the new PIN is typed.
                pinLockView.resetPinLockView();
                tvTitle.setText("Enter new PIN");
            }
        });

	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the release if the activity is destroyed before onCreate reached the SoundPool
        // creation.
        if(soundPool != null)
            soundPool.release();
    }

    private void playClickSound(){
        // Left and right volume 1, priority 0, loop 0 (play once) and rate 1 (normal speed).
        soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
    }
}
