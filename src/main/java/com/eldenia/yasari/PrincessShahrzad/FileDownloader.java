package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's extras. A CANCEL for a
 * URL stops its downloads requested before the CANCEL's TIMESTAMP, also while one runs.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** URL to the time of its latest CANCEL; set on the main thread, read by the worker. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded at once, so a download running on the worker sees it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP takes the current time, cancelling every request made so far. A
            // later cancel replaces an earlier one.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is also queued, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing timestamp is 0, so any recorded cancel for the URL stops this request.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before connecting, so a request cancelled while queued opens no connection.
        if (isCancelled(url, requested)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        File file = new File(toPath);
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx code ends as ERROR. For example, 404 / 100 = 4 gives "HTTP 404 Not
            // Found".
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' are ignored, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is case-sensitive.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the length is unknown. done then never equals total, and progress is
            // reported by time only.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            // From here a failure deletes the file; before this point an existing file at toPath
            // is left alone.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(url, requested)) {
                        // Closed before deleting. try-with-resources closes it again on return,
                        // which does nothing.
                        out.close();
                        file.delete();
                        send(result("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // at most about four progress reports a second, and one at the end
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported.
                    if (now - lastReport >= 250 || done == total) {
                        lastReport = now;
                        send(result("PROGRESS", intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // a partly written file is removed
            if (writing) file.delete();
            // A null message is sent as "null".
            send(result("ERROR", intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Runs on every exit, including the cancel return.
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelled = cancels.get(url);
        // A request made at or before the cancel time is cancelled; one made later goes ahead.
        return cancelled != null && requested <= cancelled;
    }

    /** A broadcast echoing the request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). */
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get all request extras, including FROM_URI and TO_PATH, to match results to
        // requests.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
