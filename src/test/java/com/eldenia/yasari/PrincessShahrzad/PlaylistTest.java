/*
 * Checks Playlist on its own, with no service or screen: how the current index steps on manual and
 * end-of-track moves under the repeat and shuffle modes, when two lists match, that Storage writes
 * and reads back every field, how a missing or broken file fails, and how Storage and Expander
 * react to a cancel. The list helper builds a resources-mode playlist whose urls also serve as
 * titles and descriptions and whose items are all assets.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules of Playlist: stepping, matching, the saved file and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application, used to build lists and to open files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Types every item as asset; with no urls the list is empty.
     */
    private Playlist list(String id, String... urls) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistId = id;
        builder.mode = Playlist.Builder.Mode.RESOURCES;
        String[] types = new String[urls.length];
        Arrays.fill(types, "asset");
        return builder.setTracks(urls, urls, urls, types).build();
    }

    @Test
    public void manualStepsWrapBothWaysFromNoRow() {
        Playlist p = list("p", "a", "b", "c");
        // A new list has no current row, -1; a manual step goes to 0, and previous from 0 wraps to
        // the last row, 2.
        assertEquals(-1, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        // A list with no items cannot advance.
        assertFalse(list("e").advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist p = list("p", "a", "b", "c");
        // At the last row with repeat OFF a track end does not move; from row 1 it moves to 2;
        // ONE_TRACK keeps 2 and ALL_TRACKS wraps to 0.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleStepsFollowTheShuffleOrder() {
        Playlist p = list("p", "a", "b", "c", "d");
        // reshuffle makes shuffleOrder a permutation of the row indexes, checked on a sorted copy.
        p.reshuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 3, 1 and no row, steps go to 2 then 0; two previous steps from 0 go to
        // 2 and then wrap to the last entry, 1, where a track end fails with OFF and wraps to
        // order[0] = 2 with ALL_TRACKS.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.currentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.currentIndex());
        p.previous();
        p.previous();
        assertEquals(1, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void matchesNeedsTheIdAndTheUrlsInOrder() {
        // matches ignores titles and the current index but needs the same id and the same urls in
        // the same order, and is false for null.
        Playlist p = list("p", "a", "b");
        Playlist q = list("p", "a", "b");
        q.items.get(0).title = "other title";
        q.setCurrentIndex(1);
        assertTrue(p.matches(q));
        assertFalse(p.matches(list("p", "b", "a")));
        assertFalse(p.matches(list("q", "a", "b")));
        assertFalse(p.matches(list("p", "a")));
        assertFalse(p.matches(null));
    }

    @Test
    public void savedFileLoadsBackEveryField() throws IOException {
        // An asset, a remote file with album, artist and year, and a live stream, with modes,
        // index and source set away from their defaults, so each can be seen surviving the round
        // trip.
        Playlist p = list("p", "a.wav");
        AudioItem remote = new AudioItem("http://127.0.0.1:9/x.mp3", "X", "remote file", "remote");
        remote.album = "Al";
        remote.artist = "Ar";
        remote.year = "1999";
        p.items.add(remote);
        p.items.add(new AudioItem("http://127.0.0.1:9/live", "L", "stream", "live"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.source = Playlist.Source.AUTOMATIC;
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("t.json", 0))) {
            new Playlist.Storage(p).write(out);
        }
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, "t.json");
        assertEquals(Playlist.Storage.State.COMPLETED, storage.state);
        // The stored timestamp is the write time, between before and now.
        assertTrue(storage.timestampMillis >= before && storage.timestampMillis <= System.currentTimeMillis());
        Playlist loaded = new Playlist(storage, context);
        assertEquals(p.items, loaded.items);
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.Source.AUTOMATIC, loaded.source);
        assertEquals(2, loaded.currentIndex());
        assertTrue(p.matches(loaded));
        // Types come back: the asset is an asset, the remote file is downloadable, the live stream
        // is radio and not downloadable.
        assertTrue(loaded.itemAt(0).isAsset());
        assertTrue(loaded.itemAt(1).isDownloadable());
        assertTrue(loaded.itemAt(2).isRadio() && !loaded.itemAt(2).isDownloadable());
    }

    @Test
    public void missingOrBrokenFileFailsTheLoad() throws IOException {
        // A missing file throws FileNotFoundException.
        try {
            new Playlist.Storage().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A cut-off JSON object fails with an IOException other than FileNotFoundException and
        // leaves the state FAILED.
        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":\"p\"".getBytes("UTF-8"));
        }
        Playlist.Storage storage = new Playlist.Storage();
        try {
            storage.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Storage.State.FAILED, storage.state);
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("c.json", 0))) {
            new Playlist.Storage(list("p", "a", "b")).write(out);
        }
        final Playlist.Storage storage = new Playlist.Storage();
        // The cancel arrives (as from the manager's main thread) once the load has begun.
        Context cancelling = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // Marks the load CANCELLED while its file is being opened, so the cancel comes
                // after the load has begun.
                storage.state = Playlist.Storage.State.CANCELLED;
                return super.openFileInput(name);
            }
        };
        storage.load(cancelling, "c.json");
        assertTrue(storage.isCancelled());

        // An Expander with id "p" and a null second argument starts PENDING; once cancelled, build
        // returns null even after tracks are added.
        Playlist.Expander expander = new Playlist.Expander("p", null);
        assertEquals(Playlist.Expander.State.PENDING, expander.state);
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertNull(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build());
    }
}
