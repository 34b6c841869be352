package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by URL. It names the files of downloads, reports every state or flag
 * change to statusListener, and is kept as a JSON map file in the app's files.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * One shared instance; an item set on it is seen by everyone who uses it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are optional. With statusListener null, changes go unreported.
     */
    MapListener mapListener;
    StatusListener statusListener;
    // filled by the loader on its worker thread while the main thread reads
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The item for the key, or an empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. A missing key does not add an item.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A pinned item with a file path. */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // The state is not checked: a pinned item with a non-empty path counts as cached, and an
        // unpinned one never does.
        return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * The item's file path, else the path a download of the key would get. A path made here is
     * its own key's path, which lets callers check a stored path with it.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Only a null path falls back to the computed one; an empty string is returned as it is.
        return item != null && item.filePath != null ? item.filePath : makeFilePath(key);
    }

    /** The downloads folder: the app's own folder on the external storage. */
    public String getDirectory() {
        // The path is fixed under the external storage root and does not depend on the Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.eldenia.yasari.PrincessShahrzad/files/audio_cache").getPath();
    }

    /** A file in getDirectory() named after the URL's last path segment. */
    public String makeFilePath(String url) {
        // The segment is decoded: a URL ending in /ep%201.mp3 gives "ep 1.mp3", which is saved as
        // ep_1.mp3.
        String name = Uri.parse(url).getLastPathSegment();
        // With no last segment, for example a URL ending in "/", the name is the hex form of the
        // URL's hashCode.
        if (name == null || name.length() == 0) name = Integer.toHexString(url.hashCode());
        // \w covers only ASCII letters, digits and "_". Anything else, such as a space or an
        // accented letter, becomes "_".
        return new File(getDirectory(), name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    public CacheItem.Status stateOf(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * A call with the current state reports nothing. It still creates an empty item for a missing
     * key.
     */
    public void setState(String key, CacheItem.Status state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    /** Sets the pinned flag. */
    public void setFlag(String key, boolean flag) {
        CacheItem item = item(key);
        if (item.pinned != flag) {
            item.pinned = flag;
            changed(key, item);
        }
    }

    /** Keeps the saved playback position. */
    public void setProgress(String key, int value) {
        // Creates the item when missing and reports nothing.
        item(key).progress = value;
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /** Takes the items of the other map that this map lacks. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /** Adds the items of the map file that this map lacks; FileNotFoundException when missing. */
    void read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // UTF-8 on both read and write.
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException.
            item.state = CacheItem.Status.valueOf(value.getString("state"));
            item.pinned = value.getBoolean("pinned");
            // write leaves a null path out of the file, so a missing filePath reads back as null.
            item.filePath = value.optString("filePath", null);
            item.progress = value.getInt("progress");
            // Keys already present keep their in-memory item.
            items.putIfAbsent(key, item);
        }
    }

    /** Writes every item to the map file: key to state, pinned, filePath and progress. */
    void write(Context context, String name) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                    .put("filePath", item.filePath).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file with the current map.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the state is reported, even when the pin flag is what changed.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }
}
