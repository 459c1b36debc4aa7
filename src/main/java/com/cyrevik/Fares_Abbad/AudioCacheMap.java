/*
 * Holds one cache's entries in a concurrent map keyed by source URI. Readers get a blank CacheItem
 * for an unknown key without storing it, while every setter creates the entry on first use through
 * entry. mergeFrom combines two maps, hands displaced downloaded files to a FileDeleteTask and
 * reports the result to deleteListener. writeTo and readFrom give the map the flat binary form
 * that the saver and loader use. statusListener hears only real status changes.
 */
package com.cyrevik.Fares_Abbad;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The audio cache's entries by key (a source URI), with the folder their files go to. */
public class AudioCacheMap {

    /** Reports the deletes the map performs itself. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A placeholder map that no service works on. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener = null;
    /** Concurrent, since the saver and the cache sync read it off the main thread. */
    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** True when the key has an entry with a file path, so a download for it belongs here. */
    public boolean isKnown(String key) {
        return getPath(key).length() > 0;
    }

    /** True when the key has an entry, whatever its state. */
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The key's entry, or a new empty item that is not stored. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The blank item is not put in the map, so changes made to it are lost; the setters go
        // through entry instead.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        return getItem(key).localPath;
    }

    public void setPath(String key, String path) {
        entry(key).localPath = path;
    }

    /** A new, not yet existing file path in the cache folder, keeping the key's file extension. */
    public String createPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.randomUUID().toString();
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /** The cache folder: the app's folder on external storage, as getExternalFilesDir names it. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.Fares_Abbad/files/audio_cache").getPath();
    }

    public void setFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /** Tells statusListener when the status changes. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Setting the status an entry already has changes nothing and fires no callback.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Takes the other map's entries, which are the newer ones, except where only this map has the
     * key downloaded. When a downloaded copy gives way to one at another path, its file is deleted
     * and the delete reported to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Theirs replaces mine unless mine is downloaded and theirs is not. For example, mine
            // downloaded at /a against theirs not downloaded keeps mine. Mine downloaded at /a
            // against theirs downloaded at /b takes theirs and deletes /a.
            if ((mine == null) || theirs.downloaded || !mine.downloaded) {
                items.put(key, theirs);
                // When the paths are equal, the file now belongs to the new entry too, so it is
                // kept.
                if ((mine != null) && mine.downloaded && !mine.localPath.equals(theirs.localPath)) {
                    final String path = mine.localPath;
                    // key and path are final locals captured by the callback, so it reports the
                    // displaced entry even after the loop has moved on.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /** Writes the entries, each behind a true, then a closing false. */
    void writeTo(DataOutputStream out) throws IOException {
        // Each record is a true marker, the key, the downloaded flag, the status name, the path
        // and the progress, in that order; readFrom reads them back in the same order. writeUTF
        // fails for a string longer than 65535 encoded bytes.
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeBoolean(true);
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.localPath);
            out.writeInt(item.progress);
        }
        out.writeBoolean(false);
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // The true marker before each record lets the loop run until the closing false without a
        // count. A file cut short ends in EOFException, which is an IOException.
        while (in.readBoolean()) {
            CacheItem item = CacheItem.empty();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException, not an IOException, for a name Status
            // doesn't declare.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.localPath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = CacheItem.empty();
        // putIfAbsent makes creation atomic. If two threads race, both get the one stored item,
        // and the loser's fresh item is dropped.
        CacheItem old = items.putIfAbsent(key, item);
        return (old != null) ? old : item;
    }
}
