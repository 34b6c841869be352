package com.eldenia.yasari.PrincessShahrzad;

/**
 * A track's artist, album and year tags.
 */
final class TrackInfo {
    /**
     * Set directly within the package; an unset field stays null.
     */
    String artist;
    String album;
    String year;
}
