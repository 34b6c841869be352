/*
 * Tests the Track info entry (group 6) of the row context menu. A progress dialog shows while tags
 * are read in the background, then an AlertDialog fills title, album, artist, year, status and
 * description views and hides those with no value. A packaged track is tagged through
 * ShadowMediaMetadataRetriever under a key built from its asset's descriptor offset, and a remote
 * file under its URL. A live stream's status comes from a local HTTP server serving /7.html, which
 * counts hits, can answer with an error status and can block on the hold latch so that a test can
 * cancel mid-fetch.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 8: track info from the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Counts requests for the status page, so tests can wait for a fetch to start and count
     * fetches.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the server thread reads it while the test thread changes it.
     */
    private volatile int status = 200;
    /** The status page waits for it. */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    @After
    public void stopServer() {
        // Only launchLive creates the server, so in the other tests it stays null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Tags for the packaged track of the first row, read through its asset descriptor. */
    private void tagFirstAsset() throws Exception {
        long offset;
        // The asset sits inside the package at an offset, and the retriever is given a file
        // descriptor, so the start offset is what identifies this asset.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("audio/silence_1.wav")) {
            offset = fd.getStartOffset();
        }
        // Maps every file-descriptor data source to "asset@" plus its start offset, the same key
        // the tags are registered under below.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calm");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
    }

    private static void trackInfo(Audio521004 a, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 selects Track info, and the item's id carries the row.
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    /** The showing info dialog. */
    private static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly to make sure the
        // latest dialog is the info dialog.
        assertTrue(d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Gives null for a hidden view, so tests can tell a hidden field from an empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void packagedTrackShowsItsTags() throws Exception {
        tagFirstAsset();
        Audio521004 a = host.launch().get();
        trackInfo(a, 0);
        // The progress dialog is already showing before settle runs the background read.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        Dialog d = infoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Quiet", text(d, R.id.title_text));
        assertEquals("Calm", text(d, R.id.album_text));
        assertEquals("Nobody", text(d, R.id.artist_text));
        // No year tag was registered, so the year text and its heading are both hidden.
        assertEquals(null, text(d, R.id.year_text));
        assertEquals(View.GONE, d.findViewById(R.id.year_heading).getVisibility());
        assertEquals(null, text(d, R.id.shoutcast_text));
        assertEquals("A placeholder track of one second of silence", text(d, R.id.description_text));
    }

    /** Starts the status-page server and the screen on a playlist of a live stream and a remote file. */
    private Audio521004 launchLive() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            hits.incrementAndGet();
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>3,1,9,100,5,128,Band - Song, Part 2</body></html>").getBytes("UTF-8");
            x.sendResponseHeaders(status, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The year tag is keyed by the remote file's URL, the source the retriever is given for
        // that row.
        ShadowMediaMetadataRetriever.addMetadata(base + "/file.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.playlistId = "Audio521004/playlist_960555_833090_521004";
        // Row 0 is the live stream and row 1 the remote file; the description of each row is
        // empty.
        Playlist playlist = builder.setTracks(new String[] {base + "/live", base + "/file.mp3"},
                new String[] {"Radio", "File"}, new String[] {"", ""}, new String[] {"live", "remote"}).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio521004_playlist.json", 0))) {
            new Playlist.Storage(playlist).write(out);
        }
        return host.launch().get();
    }

    @Test
    public void liveStreamShowsStatusPageAndSkipsAFailedServer() throws Exception {
        Audio521004 a = launchLive();
        trackInfo(a, 0);
        host.settle();
        Dialog d = infoDialog();
        // The live row's title is the playlist title and the song from the status page, joined by
        // a blank line.
        assertEquals("Radio\n\nBand - Song, Part 2", text(d, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 of 5\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(d, R.id.shoutcast_text));
        d.dismiss();

        // A remote file's tags come from its URL.
        trackInfo(a, 1);
        host.settle();
        assertEquals("File", text(infoDialog(), R.id.title_text));
        assertEquals("1999", text(infoDialog(), R.id.year_text));
        infoDialog().dismiss();

        // With status 503 the dialog shows only the title and no status, on both tries.
        status = 503;
        for (int i = 0; i < 2; i++) {
            trackInfo(a, 0);
            host.settle();
            d = infoDialog();
            assertEquals("Radio", text(d, R.id.title_text));
            assertEquals(null, text(d, R.id.shoutcast_text));
            d.dismiss();
        }
        // Two hits in all: the successful fetch and the first 503; the second try does not ask the
        // server that failed.
        assertEquals(2, hits.get());
    }

    @Test
    public void cancelStopsTheFetch() throws Exception {
        hold = new CountDownLatch(1);
        Audio521004 a = launchLive();
        trackInfo(a, 0);
        // Busy-waits until the server thread has the request, so the cancel lands while the fetch
        // is blocked on hold.
        while (hits.get() == 0) {
            Thread.sleep(10);
        }
        // The page is being fetched when the progress dialog is cancelled; its answer comes later.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the cancel's callbacks before the server is allowed to answer.
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the server's answer after the cancel; settle then lets the late answer arrive.
        hold.countDown();
        host.settle();
        assertFalse(progress.isShowing());
        // No info dialog follows the cancelled fetch, so the latest dialog is still the cancelled
        // progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreateKeepsTheDialog() throws Exception {
        tagFirstAsset();
        ActivityController<Audio521004> c = host.launch();
        trackInfo(c.get(), 0);
        host.settle();
        Dialog before = infoDialog();
        // Recreating ends the old dialog with the old activity; the rebuilt screen shows a new
        // dialog with the same tags.
        c.recreate();
        host.settle();
        assertFalse(before.isShowing());
        assertTrue(infoDialog() != before);
        assertEquals("Quiet", text(infoDialog(), R.id.title_text));
        assertEquals("Nobody", text(infoDialog(), R.id.artist_text));
    }
}
