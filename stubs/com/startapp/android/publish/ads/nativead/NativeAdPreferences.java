// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): what a native ad load asks for.
package com.startapp.android.publish.ads.nativead;

public class NativeAdPreferences {

    public enum NativeAdBitmapSize {SIZE150X150}

    int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }
}
