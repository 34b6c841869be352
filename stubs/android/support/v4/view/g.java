// Small working replacement for the Android support library class of this (obfuscated) name, not served by any
// registry: the MenuItem helper, with only the members the app calls.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Shows the item's action view (the refresh item's progress view). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's action view again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
