package com.eldenia.yasari.PrincessShahrzad;

/**
 * Holds the stream-metadata callback that Audio521004_TrackMetadataListener implements.
 */
final class MetadataFetcher {
    interface PlaybackListener {
        void onResult(StreamMetadata metadata);

        /** Codes -1 and -3 carry error text worth keeping; -2 does not. */
        void onError(String errorText, int errorCode);
    }
}
