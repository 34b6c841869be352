package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public class ThemeUtils {

    /** The colour a theme attribute holds, or -1 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references to the final value. An opaque white theme colour also reads as -1.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    /** The style a theme attribute refers to, or 0 when the theme lacks it. */
    public static int resolveStyleAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so data is the referenced style id.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The icon (0) and inactive (1) colours of a toolbar style; ids in ascending order. */
    public static TypedArray obtainStyle(Context context, int styleId) {
        // obtainStyledAttributes needs attrs in ascending order; indices 0 and 1 follow this
        // array.
        return context.obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The style's icon colour, -1 when unset; recycles the array. */
    public static int themeIconColor(TypedArray style) {
        // Both readers recycle, so hand each TypedArray to only one of them.
        int color = style.getColor(0, -1);
        style.recycle();
        return color;
    }

    /** The style's inactive colour, else activeColor at half its alpha; recycles the array. */
    public static int themeInactiveColor(TypedArray style, int activeColor) {
        int color = style.hasValue(1) ? style.getColor(1, activeColor)
                : (activeColor & 0xFFFFFF) | ((activeColor >>> 25) << 24);
        style.recycle();
        return color;
    }
}
