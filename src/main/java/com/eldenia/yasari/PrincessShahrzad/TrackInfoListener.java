package com.eldenia.yasari.PrincessShahrzad;

/**
 * Receives the tags read by an AssetMetadataTask or UrlMetadataTask; a missing tag is null.
 */
interface TrackInfoListener {
    /**
     * The argument order matches UrlMetadataTask.tags: title, album, artist, year.
     */
    void onTrackInfoLoaded(String title, String album, String artist, String year);

    /** The media could not be read. */
    void onTrackInfoFailed();
}
