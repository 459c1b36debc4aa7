/*
 * Declares the calls a bound client makes on the audio cache: read one entry, update its progress,
 * downloaded flag or status, and ask whether the key is known, present, or where its file is.
 * StatusListener reports each status change with its key.
 */
package com.cyrevik.Fares_Abbad;

/** What a bound client may ask of the audio cache about one key (a source URI). */
public interface AudioCacheApi {

    /** Told when an item's status changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String sourceName);

    void setProgress(String sourceName, int progress);

    void setDownloaded(String sourceName, boolean downloaded);

    void setStatus(String sourceName, CacheItem.Status status);

    /** True when the cache holds a file path for the key, so a download for it belongs here. */
    boolean isKnown(String sourceName);

    /** True when the cache has an entry for the key, whatever its state. */
    boolean contains(String key);

    String getFilePath(String key);
}
