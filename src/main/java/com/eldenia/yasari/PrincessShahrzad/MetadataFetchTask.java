package com.eldenia.yasari.PrincessShahrzad;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, its /7.html, and reports it as StreamMetadata.
 */
final class MetadataFetchTask extends AsyncLoadTask<String, StreamMetadata> {
    private final StreamMetadataListener listener;

    MetadataFetchTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    StreamMetadata load(String url) throws Exception {
        URL stream = new URL(url);
        // Uses the stream's protocol, host and port with the path replaced. A URL without a port
        // gives -1, which means the default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Five seconds each for connecting and reading, so a silent server fails instead of
        // hanging.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Stream servers send the status page, not the stream, to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                // Line breaks are dropped when the lines are joined.
                page.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // The values are the text of the page's body; the last one, the song title, may hold
        // commas.
        String[] values = page.toString().replaceAll("(?is).*<body[^>]*>|</body>.*", "")
                .replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven values counts as failure.
        return values.length < 7 ? null : new StreamMetadata(values);
    }

    @Override
    void report(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onMetadataFailed();
        } else {
            listener.onMetadataLoaded(metadata);
        }
    }
}
