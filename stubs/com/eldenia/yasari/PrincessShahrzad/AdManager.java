// Stand-in for the app's ad service wrapper: it loads no ad and leaves the ad area empty.
package com.eldenia.yasari.PrincessShahrzad;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    /** Loads no ad: the ad area is left empty. */
    public static void load(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
    }

    /** Nothing to resume. */
    public static void resume() {
    }
}
