package com.eldenia.yasari.PrincessShahrzad;

/**
 * Status of the playlist manager's last action, kept in preferences by name.
 */
public enum PlaylistLoadStatus {
    /**
     * Kept by name, so renaming a constant changes what is stored.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
