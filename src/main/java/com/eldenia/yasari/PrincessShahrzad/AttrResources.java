package com.eldenia.yasari.PrincessShahrzad;

/** Attribute arrays of the app's custom views. */
public class AttrResources {

    public static class StyleableAttrs {
        /** 0 adjust (flags width=1, height=2), 1 heightRatio, 2 destination (an ancestor's id), 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
