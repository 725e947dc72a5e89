// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): the ad that a load reports on.
package com.startapp.android.publish.adsCommon;

import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class Ad {

    /** Reports the load later on the main thread, as the network SDK does. */
    protected void report(final AdEventListener listener, final boolean received) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (received)
                    listener.onReceiveAd(Ad.this);
                else
                    listener.onFailedToReceiveAd(Ad.this);
            }
        });
    }
}
