// Stand-in for the support library's ViewCompat under this obfuscated name: sets a view's elevation.
package android.support.v4.h;

import android.os.Build;
import android.view.View;

public class q {

    public static void a(View view, float elevation) {
        if (Build.VERSION.SDK_INT >= 21)
            view.setElevation(elevation);
    }
}
