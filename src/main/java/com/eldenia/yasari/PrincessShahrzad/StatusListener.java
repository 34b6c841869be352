package com.eldenia.yasari.PrincessShahrzad;

/**
 * Told of every state or flag change of a cache item.
 */
public interface StatusListener {
    /**
     * state is the item's status at the time of the call.
     */
    void onStatusChanged(String key, CacheItem.Status state);
}
