/*
 * Loads the tags of a packaged track on AsyncLoadTask's background thread and hands them to the
 * listener through UrlMetadataTask's shared reporting.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, album, artist and year tags of a packaged track; closes its descriptor.
 */
final class AssetMetadataTask extends AsyncLoadTask<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    String[] load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the track's own part of the asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return UrlMetadataTask.tags(retriever);
        } finally {
            // Releasing and closing run on success and on failure.
            retriever.release();
            fd.close();
        }
    }

    @Override
    void report(String[] tags) {
        UrlMetadataTask.report(listener, tags);
    }
}
