// Small working replacement for the Android support library class of this name (not served by any registry):
// only the members the app calls.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class ActivityCompat {
    /** Callback for requestPermissions below API 23, where the Activity has no such method. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Below API 23 permissions are granted at install, so the current results are reported back. */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof OnRequestPermissionsResultCallback) {
            final int[] results = new int[permissions.length];
            PackageManager pm = activity.getPackageManager();
            for (int i = 0; i < permissions.length; i++) {
                results[i] = pm.checkPermission(permissions[i], activity.getPackageName());
            }
            new Handler(Looper.getMainLooper()).post(() ->
                    ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, results));
        }
    }
}
