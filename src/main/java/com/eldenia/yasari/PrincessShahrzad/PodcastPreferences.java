package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;

/** Player settings. */
public class PodcastPreferences {

    /** The app plays through AudioService only. */
    public static PlayerType getPlayerType(Context context) {
        // The context is ignored; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
