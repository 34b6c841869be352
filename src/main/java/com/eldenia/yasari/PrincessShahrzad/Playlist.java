package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with the current row, the play modes and the shuffle order.
 */
public class Playlist {

    /** Assets sub-folder of the packaged tracks. */
    static final String ASSETS_FOLDER = "audio";

    /**
     * SHUFFLE makes previous() and advance() walk shuffleOrder instead of the row order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only on END_OF_TRACK advances; a manual previous or next always wraps.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a prev/next request, END_OF_TRACK a finished track. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * AUTOMATIC is also what a saved file without a source loads as.
     */
    public enum Source { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long loadedAt;
    /** The current row, -1 for none. */
    public int position = -1;
    /**
     * Kept as handed in, not copied; the Storage-based constructor shares the loaded list.
     */
    public List<AudioItem> items;
    /**
     * Holds each row index once, for the size at the last reshuffle(). Call reshuffle() again
     * after items change in size.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String locale;
    public String category;
    public Bundle extras;

    private Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
        // The construction time, also for a loaded playlist; the file's save time is
        // Storage.timestampMillis.
        this.loadedAt = System.currentTimeMillis();
        // Must follow the items assignment, since reshuffle() reads size().
        reshuffle();
    }

    /**
     * The playlist a {@link Storage} has loaded.
     */
    public Playlist(Storage storage, Context context) {
        // Locale, category and extras are not carried over, and the shuffle order is drawn anew
        // rather than restored.
        this(storage.playlist.id, storage.playlist.name, storage.playlist.folder, storage.playlist.items);
        source = storage.playlist.source;
        shuffleMode = storage.playlist.shuffleMode;
        repeatMode = storage.playlist.repeatMode;
        position = storage.playlist.position;
    }

    /**
     * True when the manifest declares a playlist manager service for the screen, named after the
     * screen's class with the suffix _PlaylistManager.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // Uses the runtime class, so a subclass screen looks for its own manager name.
        String manager = context.getClass().getName() + "_PlaylistManager";
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            // The services array is null when the package declares no services.
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (manager.equals(service.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No manager is assumed, and false is returned.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nothing to prepare: the comparison reads the public fields as they are.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    /** The same playlist id with the same item URLs in the same order. */
    public boolean matches(Playlist other) {
        // Two null ids count as equal.
        if (other == null || !Objects.equals(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Only URLs are compared; titles, modes and position do not matter.
            if (!Objects.equals(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** A row that can be played: it exists and has a URL. */
    public boolean isSelectable(int index) {
        String url = urlAt(index);
        // Out-of-range rows and empty URLs both count as not selectable.
        return url != null && url.length() > 0;
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return position;
    }

    public AudioItem currentItem() {
        return itemAt(position);
    }

    /**
     * No range check; an out-of-range index reads as no current row, so currentItem() is null and
     * the next step starts from an end.
     */
    public void setCurrentIndex(int index) {
        position = index;
    }

    /** Draws a new random play order for SHUFFLE mode. */
    public void reshuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Each call gives a different order, so the SHUFFLE sequence changes whenever this runs.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Steps back one row in play order, wrapping at the start.
     *
     * @return false when there is no row to go to.
     */
    public boolean previous() {
        // Manual steps back always wrap, so this is false only for an empty list.
        return step(-1, true);
    }

    /**
     * Steps to the next row in play order. At the end of a track the repeat mode decides: OFF
     * stops after the last row, ONE_TRACK stays on the row, ALL_TRACKS wraps.
     *
     * @return false when playback should stop.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.END_OF_TRACK) {
            // With no current row, ONE_TRACK falls through and behaves like OFF.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
                return true;
            }
            // Under OFF, the last row returns false and leaves position unchanged.
            return step(1, repeatMode == RepeatMode.ALL_TRACKS);
        }
        // A manual next wraps whatever the repeat mode.
        return step(1, true);
    }

    /**
     * Moves delta rows along the play order (shuffleOrder in SHUFFLE mode); from no current row it
     * goes to the first (forward) or last (back) row of that order.
     */
    private boolean step(int delta, boolean wrap) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // In SHUFFLE, k is the place of the current row in shuffleOrder, and -1 when the row is
        // not in it.
        int k = shuffled ? shuffleOrder.indexOf(position) : position;
        int next;
        if (k < 0 || k >= n) {
            // With no current row, forward goes to place 0 and back to place n - 1 of the order.
            next = delta > 0 ? 0 : n - 1;
        } else {
            next = k + delta;
            if (next < 0 || next >= n) {
                if (!wrap) {
                    return false;
                }
                // delta is only ±1 here. With n = 5: 4 + 1 gives 0, and 0 - 1 gives (-1 + 5) % 5 =
                // 4.
                next = (next + n) % n;
            }
        }
        // Maps the place in the order back to a row index.
        position = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /**
     * Builds a playlist from the four parallel resource arrays.
     */
    public static class Builder {

        public enum Mode { RESOURCES }

        public String playlistId;
        /**
         * Only RESOURCES sets the folder to ASSETS_FOLDER; otherwise the folder is null.
         */
        public Mode mode;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen that manages the list. */
        public String managerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds one track per row of the parallel arrays. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every array needs at least files.length entries, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // The name is always null and position stays -1. The copy keeps later setTracks calls
            // out of the built playlist.
            Playlist playlist = new Playlist(playlistId, null, mode == Mode.RESOURCES ? ASSETS_FOLDER : null,
                    new ArrayList<>(items));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays on the caller's (background) thread; cancel()
     * stops it between tracks.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED }

        /**
         * Volatile, so another thread sees RUNNING and FINISHED.
         */
        public volatile State state = State.PENDING;
        public String locale;
        public Source source;
        public String category;
        public Bundle extras;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread ends the loop between tracks.
         */
        private volatile boolean cancelled;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Reaches FINISHED even when cancelled; check isCancelled() to tell the two apart.
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            state = State.FINISHED;
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // A cancel after all tracks were added still yields null.
            if (cancelled) {
                return null;
            }
            // Shuffle and repeat keep their defaults, and position is -1.
            Playlist playlist = new Playlist(id, name, ASSETS_FOLDER, new ArrayList<>(items));
            playlist.locale = locale;
            playlist.source = source;
            playlist.category = category;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes the saved playlist file: JSON text holding the save time, the playlist's
     * fields and its items. Setting state to CANCELLED stops a running load or save.
     */
    public static class Storage {

        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Null until load() runs; write() checks only for CANCELLED.
         */
        public volatile State state;
        /** When the loaded file was saved. */
        public long timestampMillis;
        /**
         * Set by the constructor or by load(); write() needs it non-null.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Loads the named app file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            // FileNotFoundException and read errors pass through unchanged and leave state at
            // LOADING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // UTF-8 matches what write() produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp, items array or id throws JSONException, which ends in
                // FAILED.
                timestampMillis = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Returns without an exception: the previous playlist stays, but
                    // timestampMillis already holds the file's value.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // url and type are required; the other fields read as null when absent.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), o.getString("type"));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("folder", null), items);
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below as a failed load.
                loaded.source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.position = json.optInt("position", -1);
                playlist = loaded;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist as JSON text, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    if (state == State.CANCELLED) {
                        // An IOException to the caller. Nothing has been written yet, because
                        // output happens only at the end.
                        throw new InterruptedIOException("Save cancelled");
                    }
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // Stamped only once every item has been added.
                timestampMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestampMillis).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", nameOf(playlist.source)).put("shuffleMode", nameOf(playlist.shuffleMode))
                        .put("repeatMode", nameOf(playlist.repeatMode)).put("position", playlist.position)
                        .put("items", array);
                // The whole document goes out in one write; the caller owns the stream and closes
                // it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String nameOf(Enum<?> value) {
            // Null becomes null, and put drops the key, so a null source reloads as AUTOMATIC.
            return value != null ? value.name() : null;
        }
    }
}
