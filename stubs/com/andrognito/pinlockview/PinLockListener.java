// Stand-in for the PIN pad library's listener: told of each change, a full PIN and an empty pad.
package com.andrognito.pinlockview;

public interface PinLockListener {

    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
