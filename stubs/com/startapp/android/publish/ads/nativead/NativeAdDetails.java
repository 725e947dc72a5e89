// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): one native ad, counting the
// impressions and clicks reported for it.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public class NativeAdDetails {

    private final String title;
    private final float rating;
    private final Bitmap image;
    public int impressions;
    public int clicks;

    public NativeAdDetails(String title, float rating, Bitmap image) {
        this.title = title;
        this.rating = rating;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public float getRating() {
        return rating;
    }

    public Bitmap getImageBitmap() {
        return image;
    }

    public void sendImpression(Context context) {
        impressions++;
    }

    public void sendClick(Context context) {
        clicks++;
    }
}
