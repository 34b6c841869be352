package com.eldenia.yasari.PrincessShahrzad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's screens. */
public class ActivityTitleUtils {

    /**
     * The manifest label of the screen at an index of activity_000_classes; the app's label when
     * the index names no screen.
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index or one past the end skips the lookup and gives the app's label.
        if (activityIndex >= 0 && activityIndex < classes.length) {
            String pkg = context.getPackageName();
            try {
                // Entries are relative to the package, so "Audio521004" is looked up as the
                // package name, a dot, and "Audio521004".
                return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classes[activityIndex]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the app's label
            }
        }
        // Also reached when the class is not declared in the manifest.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
