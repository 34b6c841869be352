/*
 * Drives the audio service through start intents and direct calls, and checks what it does when a
 * request cannot be met: an out-of-range track index, a list other than the one the screen shows,
 * a source that cannot be read, no playlist at all, and a remote track with or without a
 * downloaded copy. setUp sets the media length to 30000 ms, records every player shadow as it is
 * created, launches the activity and takes the running service. The play helper sends the PLAY
 * action and then lets 200 ms pass, so each assert sees the state after preparation.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Playing;
import static com.eldenia.yasari.PrincessShahrzad.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules and error paths the service rests on: bad requests, another list, loading, sources. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceErrorTest {
    /**
     * Package prefix shared by the service's action and extra names; play and the load test add
     * the action or extra name to it.
     */
    private static final String E = "com.eldenia.yasari.PrincessShahrzad.";
    private final Host host = new Host();
    /**
     * Shadow of each MediaPlayer made during a test, in creation order, filled by the listener set
     * in setUp; last() reads the newest one to see which data source the service gave it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Audio521004 a;
    private AudioService s;

    @Before
    public void setUp() {
        Host.media(30000);
        // Set before the launch and before any play, so each player created later is added to
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        a = host.launch().get();
        s = host.service(AudioService.class);
    }

    /**
     * Starts the service with the PLAY action and a TRACK_INDEX extra, then settles and runs 200
     * ms so a valid track can get from Preparing to Playing before the caller checks.
     */
    private void play(int index) {
        host.app.startService(new Intent(E + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(E + "extra.TRACK_INDEX", index));
        host.settle();
        host.advance(200);
    }

    /**
     * Builds a resources-mode list with id "other" from alternating url and type arguments;
     * integer division drops an odd last argument, e.g. three arguments give n = 1. Each url also
     * serves as title and description, so tests compare titles with file names.
     */
    private Playlist otherList(String... urlsAndTypes) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.playlistId = "other";
        builder.mode = Playlist.Builder.Mode.RESOURCES;
        int n = urlsAndTypes.length / 2;
        String[] urls = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = urlsAndTypes[2 * i];
            types[i] = urlsAndTypes[2 * i + 1];
        }
        builder.setTracks(urls, urls, urls, types);
        return builder.build();
    }

    @Test
    public void aBadIndexChangesNothing() {
        // Index 7 is past the three rows: nothing plays, and the service stays Stopped with
        // loading still set.
        play(7);
        assertTrue(s.isLoading() && s.getState() == Stopped);
        play(0);
        // After row 0 plays, an index of -1 leaves Silence One playing.
        play(-1);
        assertEquals(Playing, s.getState());
        assertEquals("Silence One", s.getCurrentItem().title);
    }

    @Test
    public void prevAndNextOnTheScreenLeaveAnotherListPlaying() {
        // The service gets a list the screen does not show; its row 0, silence_3.wav, is what
        // plays.
        s.setPlaylist(otherList("silence_3.wav", "asset", "silence_1.wav", "asset"));
        play(0);
        assertEquals("silence_3.wav", s.getCurrentItem().title);
        // The adapter's own playlist, which stays apart from the list the service now plays.
        Playlist mine = ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
        int row = mine.currentIndex();
        // One next and two prev steps move the screen's list by a net step back, yet the service
        // keeps playing the other list and the bar shows "no track".
        a.findViewById(R.id.next).performClick();
        host.settle();
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        host.advance(200);
        assertEquals("silence_3.wav", s.getCurrentItem().title);
        assertEquals(Playing, s.getState());
        assertFalse(mine.currentIndex() == row);
        assertEquals("no track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void anUnreadableSourceStopsWithAnError() {
        // An asset that does not exist: after play the service is Stopped, loading stays set and
        // the title falls back to "no track".
        s.setPlaylist(otherList("missing.wav", "asset"));
        play(0);
        assertEquals(Stopped, s.getState());
        assertTrue(s.isLoading());
        assertEquals("no track", s.getTitle());
    }

    @Test
    public void withoutAPlaylistPlayLoadsTheSavedOneThroughTheManager() {
        // Keep the id so the reloaded list can be checked against it, then leave the service with
        // no playlist.
        String id = s.getPlaylist().id;
        s.setPlaylist(null);
        Intent load = Audio521004_PlaylistManager.createLoadIntent(host.app, "Audio521004_playlist.json");
        // The request carries the playlist id and a PendingIntent wrapping the manager's load
        // intent for the saved file; the service gets the list back through it and then plays
        // index 1, Silence Two.
        host.app.startService(new Intent(E + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(E + "extra.TRACK_INDEX", 1).putExtra(E + "extra.PLAYLIST_ID", id)
                .putExtra(E + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.settle();
        host.advance(200);
        assertEquals(id, s.getPlaylist().id);
        assertEquals(Playing, s.getState());
        assertEquals("Silence Two", s.getTitle());
    }

    @Test
    public void aDownloadedCopyPlaysFromItsFileElseTheUrlStreams() throws Exception {
        // A remote url with no downloaded copy: the player is given the url itself and
        // isStreamingNow is true.
        String url = "http://127.0.0.1:8/song.mp3";
        s.setPlaylist(otherList(url, "remote"));
        play(0);
        assertTrue(s.isStreamingNow());
        assertEquals(DataSource.toDataSource(url), last().getDataSource());

        // Create an empty file and record it in the cache service's map and flag for the same url.
        File file = new File(host.app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.cacheMap.setFilePath(url, file.getPath());
        cache.setItemFlag(url, true);
        // Stop with the service's own stop action before playing index 0 again, which now uses the
        // file path and does not stream.
        host.app.startService(new Intent(s.getStopAction(), null, host.app, AudioService.class));
        play(0);
        assertEquals(Playing, s.getState());
        assertFalse(s.isStreamingNow());
        assertEquals(DataSource.toDataSource(file.getPath()), last().getDataSource());
    }

    /**
     * Newest player shadow; an empty list makes get(-1) throw IndexOutOfBoundsException.
     */
    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }
}
