/*
 * An IntentService that loads one cache file per request, one request at a time, on its worker
 * thread. onHandleIntent takes the FILENAME extra and parses the file through read and
 * AudioCacheMap.readFrom. It then registers the map with AudioCacheService under the same name and
 * always ends with a local broadcast of the outcome.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the app-private cache file FILENAME and registers its map with AudioCacheService. */
public class AudioCacheLoader extends IntentService {

    private final static String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super(TAG);
    }

    /**
     * Broadcasts LOADED once the map is registered under FILENAME, else FILE_NOT_FOUND or ERROR,
     * each with FILENAME and MERGE_AND_DELETE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException must be caught before IOException, its superclass, or a
            // missing file would be reported as ERROR; it is also left out of the log.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            Log.e(TAG, "Unable to load " + filename, ex);
            result = "ERROR";
        }
        Intent done = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // The flag is passed on unchanged, false when the request lacks it, so the broadcast's
        // receiver can act on it.
        done.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // Closing the outer stream also closes the buffered and file streams under it, and
            // does so when readFrom throws too.
            in.close();
        }
    }
}
