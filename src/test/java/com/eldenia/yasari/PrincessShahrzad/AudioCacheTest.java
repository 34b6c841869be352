/*
 * Exercises the audio cache against a local HTTP server that serves one 200000-byte body under
 * three paths: a fast one, one that pauses after each chunk, and one labelled as HTML. setUp
 * resets the service's static map registry, marks external storage as mounted and stores a
 * two-track playlist of the fast and slow URLs. One test drives everything through the screen's
 * context menu. The others call the cache service or send downloader intents and broadcasts
 * directly, then compare in-memory state, files on disk and broadcasts received.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 11 (audio cache and downloads) through the screen, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix for the action names and extra keys the tests build.
     */
    private static final String P = "com.eldenia.yasari.PrincessShahrzad.";
    private final Host host = new Host();
    /**
     * setUp fills it with (byte) i, a repeating pattern, so a byte-for-byte comparison catches a
     * truncated or shuffled download.
     */
    private final byte[] body = new byte[200000];
    /**
     * Released once the server has written a chunk after the first, so the download is known to be
     * under way.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String song;
    private String slow;
    private String page;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static mapsByName so a map registered by one test, as
        // cacheSyncUnpinsAnItemWhoseFileIsGone does, does not leak into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapsByName", null);
        Host.media(30000);
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> serve(x, "audio/mpeg", 0));
        server.createContext("/slow.mp3", x -> serve(x, "audio/mpeg", 40));
        server.createContext("/page.mp3", x -> serve(x, "text/html; charset=utf-8", 0));
        // A cached pool lets a slow transfer and another request be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        slow = base + "/slow.mp3";
        page = base + "/page.mp3";
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.playlistId = "Audio521004/playlist_960555_833090_521004";
        String[] urls = { song, slow };
        // Track 0 is song and track 1 is slow; the menu selections use these indices.
        Playlist playlist = builder.setTracks(urls, new String[] { "Song", "Slow" }, new String[] { "", "" },
                new String[] { "remote", "remote" }).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio521004_playlist.json", 0))) {
            new Playlist.Storage(playlist).write(out);
        }
    }

    @After
    public void tearDown() {
        // A zero delay drops any exchange still open, such as a slow transfer.
        server.stop(0);
    }

    /** Sends the body in 8 KB chunks with a pause after each. */
    private void serve(HttpExchange exchange, String type, int pauseMillis) throws IOException {
        // Keeps the Accept header of the latest request for anHtmlAnswerIsRefused.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length lets the client know the full size; the progress maximum checked
        // later equals it.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // 200000 bytes make 24 full chunks plus one of 3392 bytes. At a 40 ms pause the slow
            // path takes about a second.
            for (int i = 0; i < body.length; i += 8192) {
                out.write(body, i, Math.min(8192, body.length - i));
                out.flush();
                if (i > 0) streaming.countDown();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /**
     * The menu item's id is the track index and its group id the action, handed straight to the
     * screen's handler without a real menu.
     */
    private void select(Audio521004 a, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    /**
     * The receiver stays registered for the rest of the test. The filter needs CATEGORY_DEFAULT
     * because the broadcasts under test add it.
     */
    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Reads the map back from its file, so assertions see what was saved rather than what the
     * service holds in memory.
     */
    private AudioCacheMap savedMap(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(host.app, name);
        return map;
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesAndResets() throws Exception {
        Audio521004 a = host.launch().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { // runs after the cache service's receiver
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});

        select(a, 12, 0); // download
        host.settle();
        File file = new File(cache.getFilePath(song));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(song));
        // progress holds (progress, max) pairs; the last two entries are the final pair and must
        // both equal the full size.
        assertEquals(body.length, (int) progress.get(progress.size() - 2));
        assertEquals(body.length, (int) progress.get(progress.size() - 1));
        assertTrue(savedMap("audio_cache.dat").isCached(song));

        // A non-zero position first, so the reset to 0 is observable.
        cache.setItemProgress(song, 5000);
        select(a, 18, 0); // reset the saved position
        assertEquals(0, cache.getItem(song).progress);

        select(a, 19, 0); // delete
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));

        // After group 11, the player must be playing the cached file rather than streaming.
        select(a, 11, 0); // download, then play
        host.settle();
        host.advance(200);
        AudioService s = host.service(AudioService.class);
        assertTrue(file.exists());
        assertEquals(song, s.getCurrentItem().url);
        assertTrue(s.isPlaying());
        assertFalse(s.isStreamingNow());

        // Starts the slow track's download and cancels it at once; no partial file may remain.
        select(a, 12, 1);
        select(a, 13, 1); // cancel
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.stateOf(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<Intent> errors = listen(P + "AudioCache.broadcast.ERROR");
        cache.download(page, false, false, null);
        host.settle();
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.stateOf(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertEquals(1, errors.size());
    }

    @Test
    public void aCancelStopsTheRunningDownloadButNotALaterRequest() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(slow, false, false, null);
        // deliver the download without waiting for it, as Android would
        Intent start = shadowOf(host.app).getNextStartedService();
        while (!FileDownloader.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(host.app).getNextStartedService();
        }
        host.service(FileDownloader.class).onStartCommand(start, 0, 100);
        assertTrue(streaming.await(10, TimeUnit.SECONDS));
        // Broadcasts from the download thread are delivered through the main looper, so it is run
        // before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.cacheMap.stateOf(slow));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", slow);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        host.app.startService(cancel);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.stateOf(slow));
        File file = new File(cache.getFilePath(slow));
        assertFalse(file.exists());

        // The pause puts the new request at least a millisecond after the cancel's TIMESTAMP, so
        // the cancel must not reach it.
        Thread.sleep(5);
        cache.download(slow, false, false, null);
        host.settle();
        assertTrue(cache.isCached(slow));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // neither a request for an item already on disk nor one with no key keeps the foreground
        cache.download(slow, false, false, null);
        // An empty URL stands for a request with no key.
        cache.download("", false, false, null);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherMapFileIsRecordedThere() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service's map is audio_cache.dat, while the broadcast names other.dat.
        cache.currentFile = "audio_cache.dat";
        List<Intent> downloaded = listen(P + "AudioCache.broadcast.DOWNLOADED");
        Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        done.putExtra(P + "extra.FROM_URI", song);
        done.putExtra(P + "extra.TO_PATH", "/music/song.mp3");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        host.settle();
        AudioCacheMap other = savedMap("other.dat");
        assertTrue(other.isCached(song));
        assertEquals("/music/song.mp3", other.getFilePath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, other.stateOf(song));
        // The item goes to other.dat on disk only. The service's own map stays without it, but the
        // AudioCache DOWNLOADED broadcast is still sent.
        assertFalse(cache.hasItem(song));
        assertEquals(song, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theScreensCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A pinned song saved under the screen's own cache file name before launch.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilePath(song, "/music/song.mp3");
        own.setFlag(song, true);
        own.write(host.app, "Audio521004_cache.dat");
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.isCached(song));
        assertFalse(host.app.getFileStreamPath("Audio521004_cache.dat").exists());
        // After launch the service uses audio_cache.dat with the song merged in, and the screen's
        // old file is gone.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio521004_cache.dat"));
    }

    @Test
    public void cacheSyncUnpinsAnItemWhoseFileIsGone() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Both tracks get a path and a pin, but only the song's file is created below.
        for (String url : new String[] { song, slow }) {
            map.setFilePath(url, map.makeFilePath(url));
            map.setFlag(url, true);
        }
        // The directory must exist before the empty file can be created in it.
        new File(map.getDirectory()).mkdirs();
        new FileOutputStream(map.getFilePath(song)).close();
        AudioCacheService.registerMap("audio_cache.dat", map);
        ActivityController<Audio521004> c = host.launch();
        c.pause().stop().start().resume(); // back on the screen: the list is loaded now
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(song));
        // The song whose file exists stays cached, while the slow track loses its pin.
        assertFalse(cache.getItem(slow).pinned);
    }
}
