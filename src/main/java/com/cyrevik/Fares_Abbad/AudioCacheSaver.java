/*
 * Saves one registered cache map per request. onStartCommand first puts the service in the
 * foreground with a notification. Then the IntentService worker finds the map by FILENAME in
 * AudioCacheService, writes it through AudioCacheMap.writeTo to private storage, and broadcasts
 * the outcome locally. AudioCacheUpdater uses write and showNotification as well.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the cache map registered under FILENAME to the app-private file of that name. */
public class AudioCacheSaver extends IntentService {

    private final static String TAG = "AudioCacheSaver";

    public AudioCacheSaver() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent for the worker, so the service is
        // in the foreground before any writing starts.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Broadcasts SAVED, or ERROR when no map is registered under the name or writing fails. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // Starts as ERROR, so a name with no registered map skips the write and is reported as
        // ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                Log.e(TAG, "Unable to save " + filename, ex);
            }
        }
        Intent done = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.example.audioapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            // Closing flushes the buffered bytes; without it the file could end before the closing
            // false marker.
            out.close();
        }
    }

    /**
     * Puts a service started with startForegroundService into the foreground, as the platform
     * requires, on AudioCacheService's channel "audio_cache".
     */
    static void showNotification(Service service) {
        // Every caller uses the same notification id, so the saver and the updater share one
        // notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setShowWhen(false)
                        .build());
    }
}
