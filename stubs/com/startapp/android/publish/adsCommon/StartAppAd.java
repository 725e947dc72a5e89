// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): an interstitial that loads only
// when a test hands one in, and shows as a plain dialog.
package com.startapp.android.publish.adsCommon;

import android.app.AlertDialog;
import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    /** No interstitial unless a test's own call sets this. */
    public static boolean interstitialAvailable = false;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdEventListener listener) {
        report(listener, interstitialAvailable);
    }

    public boolean showAd(Context context) {
        new AlertDialog.Builder(context).setTitle("Advertisement")
                .setMessage("Interstitial ad").setPositiveButton("Close", null).show();
        return true;
    }
}
