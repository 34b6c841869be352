package com.eldenia.yasari.PrincessShahrzad;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: item lookups, downloads and deletes of cached files,
 * and the state, pin flag and saved position of each item (keyed by URL).
 */
public interface AudioCacheApi {
    /**
     * Keys are the items' URLs.
     */
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfNeeded(String key);

    boolean delete(String key);

    /**
     * flag is the item's pin flag.
     */
    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.Status state);

    /**
     * value is the item's saved playback position.
     */
    void setItemProgress(String key, int value);
}
