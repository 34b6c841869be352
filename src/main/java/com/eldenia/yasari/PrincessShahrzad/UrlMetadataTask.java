package com.eldenia.yasari.PrincessShahrzad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a remote audio file.
 */
final class UrlMetadataTask extends AsyncLoadTask<String, String[]> {
    private final TrackInfoListener listener;

    UrlMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    String[] load(String url) throws Exception {
        // Holds native resources; the finally releases them even when setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that reads from the network.
            retriever.setDataSource(url, new HashMap<String, String>());
            // Absent tags come back as null entries.
            return tags(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    void report(String[] tags) {
        // A null array is reported as onTrackInfoFailed.
        report(listener, tags);
    }

    /** The tags of the retriever's source, in the listener's order. */
    static String[] tags(MediaMetadataRetriever retriever) {
        // Must keep this order; report() reads indices 0 to 3 as title, album, artist and year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Hands the tags to the listener, or reports a failure when there are none. */
    static void report(TrackInfoListener listener, String[] tags) {
        // Only a null array counts as failure; an array of all-null tags is still reported as
        // loaded.
        if (tags == null) {
            listener.onTrackInfoFailed();
        } else {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
