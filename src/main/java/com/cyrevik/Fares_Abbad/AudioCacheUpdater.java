/*
 * Marks one download as finished and saves it. It prefers the map AudioCacheService has registered
 * for the file, so that map's statusListener, if set, hears the change. Otherwise it works on a
 * map read from the file, or on a new one. It sets the path, the downloaded flag and DOWNLOADED
 * status in that order, then writes the whole map back.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME: in its
 * registered map when there is one, else in the file's own entries, and writes the file.
 */
public class AudioCacheUpdater extends IntentService {

    private final static String TAG = "AudioCacheUpdater";
    private final static String EXTRA = "com.example.audioapp.extra.";

    public AudioCacheUpdater() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does SET_DOWNLOADED, its one action, and broadcasts SAVED or ERROR with the request's extras
     * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                // A missing file starts a fresh map instead of counting as an error, so the first
                // finished download creates the cache file.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            // Notifies only if the entry was not already DOWNLOADED.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException ex) {
            Log.e(TAG, "Unable to update " + filename, ex);
            result = "ERROR";
        }
        Intent done = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request but not its action, so receivers get KEY,
        // PATH and the rest under the same names.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
