package com.eldenia.yasari.PrincessShahrzad;

/**
 * One entry of the audio cache: its state, whether a downloaded file is kept (pinned), the file's
 * path and the saved playback position.
 */
public class CacheItem {

    /** The single state enum of a cache item (State and Status name the same thing). */
    public enum Status {
        /**
         * Download states (QUEUED to DOWNLOADED) and playback states (PLAYING to STOPPED) share
         * this one enum.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    Status state = Status.NONE;
    boolean pinned;
    String filePath;
    int progress;

    /** A fresh item with no state, no file and no progress. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
