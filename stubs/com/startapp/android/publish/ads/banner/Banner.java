// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): the banner, a plain empty view.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {

    public Banner(Context context) {
        super(context);
    }
}
