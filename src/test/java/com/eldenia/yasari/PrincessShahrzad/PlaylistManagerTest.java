/*
 * Checks the playlist manager service by recording its local broadcasts and comparing them, in
 * order, with what each step should produce, while also reading the rows the activity shows and
 * the load status the manager stores. Playlist files are written by hand into the app's files so a
 * load can meet fresh, future, stale, missing and broken playlists. Most requests go as start
 * intents that host.settle lets finish; the cancel test calls onStartCommand and onHandleIntent
 * directly so the cancel is handled before the load.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the playlist manager as the screen joins it, and the manager's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names; its extras use the different EXTRA
     * prefix.
     */
    private static final String PM = "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.";
    private static final String EXTRA = "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.";
    private static final String FILE = "Audio521004_playlist.json";
    /**
     * One day in ms, the maximum age given to loads.
     */
    private static final long DAY = 86400000L;

    private final Host host = new Host();
    /** The manager's broadcasts, as "NAME" or "NAME:STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // Registers for the five result broadcasts before each test, so each one the manager sends
        // during the test is added to heard.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // Keeps the action after its last dot, plus ":" and the status when present, e.g.
                // PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /**
     * Asserts the exact broadcasts since the last check, in order; the record is cleared before
     * the assert, so the next check starts empty even after a failure.
     */
    private void heard(String... expected) {
        List<String> result = new ArrayList<>(heard);
        heard.clear();
        assertEquals(Arrays.asList(expected), result);
    }

    /**
     * Writes a playlist file by hand with the given save time and raw item JSON; an empty string
     * gives an empty items array.
     */
    private void writeFile(long savedAt, String items) throws IOException {
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(("{\"timestamp\":" + savedAt + ",\"id\":\"Audio521004/playlist_960555_833090_521004\","
                    + "\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
    }

    /**
     * Sends LOAD for the playlist file with a maximum age in ms and waits for it to settle.
     */
    private void load(long maxAge) {
        Intent intent = new Intent(PM + "action.LOAD", null, host.app, Audio521004_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Titles of the rows that are children of the list now, in child order.
     */
    private static List<String> rows(Audio521004 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** The action bar's menu view. */
    private static ActionMenuView actionMenu(View view) {
        // Depth-first from the given view: the first ActionMenuView found is returned, null if
        // there is none.
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Load status the manager last stored.
     */
    private PlaylistLoadStatus status() {
        return Audio521004_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadTheFile() {
        // The first launch finds no file, so the manager expands the resources and saves.
        ActivityController<Audio521004> first = host.launch();
        heard("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Silence One", "Silence Two", "Silence Three"), rows(first.get()));
        // Delete the file so that the save on stop can be seen writing it again.
        assertTrue(host.app.getFileStreamPath(FILE).delete());
        // Pausing and stopping the activity sends one more save.
        first.pause().stop();
        host.settle();
        heard("PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        first.destroy();

        // Now the file exists: the second launch loads it and then saves.
        ActivityController<Audio521004> second = host.launch();
        heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Silence One", "Silence Two", "Silence Three"), rows(second.get()));
    }

    @Test
    public void refreshShowsItsProgressWhileExpanding() {
        ActivityController<Audio521004> c = host.launch();
        heard.clear();
        // Takes the item from the action bar's real menu, whose action view state is what is
        // checked.
        MenuItem refresh = actionMenu(c.get().getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
        // Refresh expands the item's action view while expanding runs and collapses it once that
        // has settled.
        c.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        heard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void savedFileWithRemoteAndLiveItemsIsShown() throws IOException {
        // A fresh file with a remote item and a live item: both show as rows by title.
        writeFile(System.currentTimeMillis(),
                "{\"url\":\"http://127.0.0.1:8000/song.mp3\",\"title\":\"Remote Song\",\"type\":\"remote\"},"
                + "{\"url\":\"http://127.0.0.1:8000/stream\",\"title\":\"Live Radio\",\"type\":\"live\"}");
        ActivityController<Audio521004> c = host.launch();
        heard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Remote Song", "Live Radio"), rows(c.get()));
    }

    @Test
    public void staleOrFutureFileIsExpandedAgainUnlessAgeIsUnlimited() throws IOException {
        // A save time an hour ahead is reported STALE under a one-day limit.
        writeFile(System.currentTimeMillis() + 3600000L, "");
        load(DAY);
        heard("PLAYLIST_NOT_LOADED:STALE");
        // The intent from createLoadIntent loads the same future file and the stored status
        // becomes FRESH.
        host.app.startService(Audio521004_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        heard("PLAYLIST_LOADED");
        assertEquals(PlaylistLoadStatus.FRESH, status());

        // A file two days old makes the launch report STALE, then expand and save.
        writeFile(System.currentTimeMillis() - 2 * DAY, "");
        host.launch();
        heard("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void missingBrokenOrSourcelessRequestsReportTheirStatus() throws IOException {
        // No file yet: NOT_FOUND is both sent and stored.
        load(DAY);
        heard("PLAYLIST_NOT_LOADED:NOT_FOUND");
        assertEquals(PlaylistLoadStatus.NOT_FOUND, status());

        // Text that is not a playlist gives ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        load(DAY);
        heard("PLAYLIST_NOT_LOADED:ERROR_LOADING");

        // EXPAND with no current playlist and no resource extras sends ERROR with ERROR_EXPANDING
        // and stores it.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PM + "action.EXPAND", null, host.app, Audio521004_PlaylistManager.class));
        host.settle();
        heard("ERROR:ERROR_EXPANDING");
        assertEquals(PlaylistLoadStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsALoad() throws IOException {
        writeFile(System.currentTimeMillis(), "");
        // Calling the service directly means the cancel is handled first; the load that follows
        // ends as CANCELLED_LOADING.
        Audio521004_PlaylistManager manager = host.service(Audio521004_PlaylistManager.class);
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, host.app, Audio521004_PlaylistManager.class), 0, 1);
        Intent intent = new Intent(PM + "action.LOAD", null, host.app, Audio521004_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        manager.onHandleIntent(intent);
        host.settle();
        heard("ERROR:CANCELLED_LOADING");
        assertEquals(PlaylistLoadStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandSavesTheExpandedListWhenAsked() throws IOException {
        // A source list with only an id; EXPAND fills it from the four resource arrays and, with
        // SAVE_AFTER_EXPANDING, writes it to FILE.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.playlistId = "source";
        Audio521004_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, host.app, Audio521004_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio521004_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio521004_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521004_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521004_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
        host.settle();
        heard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = Audio521004_PlaylistManager.getCurrentPlaylist();
        assertEquals("audio", expanded.folder);
        assertEquals("silence_3.wav", expanded.urlAt(2));
        // Reading the file back gives a playlist that matches the expanded one by id and urls.
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(host.app, FILE);
        assertTrue(new Playlist(storage, host.app).matches(expanded));
    }
}
