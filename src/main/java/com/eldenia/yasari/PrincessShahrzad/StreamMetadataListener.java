package com.eldenia.yasari.PrincessShahrzad;

/**
 * Receives the result of a MetadataFetchTask on the main thread.
 */
interface StreamMetadataListener {
    /**
     * Gets the parsed page values on the main thread.
     */
    void onMetadataLoaded(StreamMetadata metadata);

    /** The server did not answer or its status page did not parse. */
    void onMetadataFailed();
}
