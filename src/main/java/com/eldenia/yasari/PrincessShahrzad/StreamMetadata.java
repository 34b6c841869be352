package com.eldenia.yasari.PrincessShahrzad;

/**
 * A live stream's status as its server's /7.html gives it.
 */
final class StreamMetadata {
    /**
     * All counts are zero and the title is empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    /** 1 while the stream is online. */
    int online;
    int peakListeners;
    int maxListeners;
    /** The unique listeners. */
    int totalListeners;
    int bitrate;
    /**
     * Never null: empty by default, otherwise the trimmed seventh value.
     */
    private String streamTitle = "";

    private StreamMetadata() {
    }

    /**
     * The page's values in its order: current listeners, status, peak, max and unique listeners,
     * bitrate, song title.
     */
    StreamMetadata(String[] values) {
        // Needs at least seven values. A short array throws ArrayIndexOutOfBoundsException, and a
        // non-number throws NumberFormatException. Spaces are trimmed, so " 12" reads as 12.
        currentListeners = Integer.parseInt(values[0].trim());
        online = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        totalListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        streamTitle = values[6].trim();
    }

    /** The one instance that stands for no metadata; callers compare with it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
