// Stand-in for the support library's permission helper (ContextCompat/ActivityCompat under this
// obfuscated name): checks and requests runtime permissions through the framework.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
