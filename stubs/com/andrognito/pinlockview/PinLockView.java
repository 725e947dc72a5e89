// Stand-in for the PIN pad library's keypad: keys 0-9 and delete, a 4-digit PIN, listener calls
// on each key, and the attached dots kept in step.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * This keypad is built from LinearLayout rows of Buttons, unlike the library's keypad, which is a
 * RecyclerView.
 */
public class PinLockView extends LinearLayout {

    /**
     * The PIN length is fixed at 4 with no setter; the library defaults to 4 but accepts
     * setPinLength.
     */
    static final int PIN_LENGTH = 4;
    private static final String DELETE = "Del";
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};

    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            final Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setEnabled(KEYS[i].length() > 0);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(key.getText().toString());
                }
            });
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void press(String key) {
        if (key.equals(DELETE)) {
            if (pin.length() == 0)
                return;
            pin = pin.substring(0, pin.length() - 1);
        } else if (pin.length() < PIN_LENGTH) {
            pin += key;
        } else {
            return;
        }
        showDots();
        if (listener == null)
            return;
        if (pin.length() == 0) {
            listener.onEmpty();
            return;
        }
        listener.onPinChange(pin.length(), pin);
        if (pin.length() == PIN_LENGTH)
            listener.onComplete(pin);
    }

    private void showDots() {
        if (dots != null)
            dots.setFilled(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void resetPinLockView() {
        pin = "";
        showDots();
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.dots = dots;
        showDots();
    }
}
