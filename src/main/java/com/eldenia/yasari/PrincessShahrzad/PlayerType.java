package com.eldenia.yasari.PrincessShahrzad;

/** How the screen plays its tracks. */
public enum PlayerType {
    /**
     * The only constant; PodcastPreferences.getPlayerType always returns it.
     */
    STREAM
}
