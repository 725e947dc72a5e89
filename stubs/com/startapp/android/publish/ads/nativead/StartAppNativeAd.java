// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): native ads, none unless a test
// hands some in.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

    /** The ads on offer; empty unless a test's own call adds some. */
    public static final ArrayList<NativeAdDetails> available = new ArrayList<NativeAdDetails>();

    private final ArrayList<NativeAdDetails> loaded = new ArrayList<NativeAdDetails>();

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        loaded.clear();
        loaded.addAll(available.subList(0, Math.min(preferences.adsNumber, available.size())));
        report(listener, !loaded.isEmpty());
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return loaded;
    }
}
