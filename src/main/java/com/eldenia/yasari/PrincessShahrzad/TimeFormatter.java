package com.eldenia.yasari.PrincessShahrzad;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Partial seconds are dropped: 65,999 ms gives "1:05", and 3,725,000 ms gives "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
