package com.eldenia.yasari.PrincessShahrzad;

/**
 * Receives a track's tags as a TrackInfo, null when there are none (Audio521004_TrackInfoReceiver).
 */
interface TrackInfoCallback {
    /**
     * Implementations must accept null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
