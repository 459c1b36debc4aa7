/*
 * Runs an Android service that owns the in-memory audio cache map and drives downloads, saves and
 * loads of that map through other services, all coordinated by local broadcasts. Downloads are
 * started through FileDownloader. Saves go through AudioCacheSaver and loads through
 * AudioCacheLoader; a download that finishes for another cache file is recorded by
 * AudioCacheUpdater. Four inner receivers take the results of those services and then update the
 * map, the set of pending downloads and the active-download counter, and re-broadcast AudioCache
 * events to the app. Maps travel between services through the static cacheMaps registry, keyed by
 * cache filename. The map is saved when the download counter falls to zero and on destroy, but
 * only if lastChangeMillis is newer than lastSaveMillis.
 */
package com.cyrevik.Fares_Abbad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods at the end of the class through the LocalBinder
 * returned by onBind. Those methods delegate to cacheMap and return empty or false answers once
 * onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Also names the private SharedPreferences file that holds the not-found markers written by
     * markNotFound.
     */
    private final static String TAG = "AudioCacheService";

    /**
     * Reacts to FileDownloader broadcasts. An event is acted on when its cache filename equals
     * currentFilename, or else when its key is already known to the current map. Events for a
     * different cache file can still be handed to AudioCacheUpdater in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a.cache" carries "a.cache".
            // If prepareCache has since switched to "b.cache", saveInCache is false, and the event
            // only counts when b's map already knows the key.
            final boolean saveInCache = (filename != null) && filename.equals(currentFilename);
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (saveInCache || cacheMap.isKnown(key))) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // pendingDownloads is a set, so adding a key that download() already added
                    // changes nothing. A key reported here for the first time becomes pending, so
                    // its later DOWNLOADED, CANCELLED or ERROR ends a count.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (saveInCache || cacheMap.isKnown(key)) {
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // The flag marks the entry as present on disk. The status update is what
                        // clients receive as a STATUS_CHANGE through the listener attached to the
                        // map.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay callback fires before the DOWNLOADED broadcast. A
                            // PendingIntent that was cancelled meanwhile is skipped without
                            // stopping the rest of the handling.
                            PendingIntent callback = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // A result for the current file always counts as one that holds a count.
                        // Otherwise the pending set decides. This must be read before
                        // removePending, which erases the membership.
                        boolean isPending = saveInCache;
                        if (!isPending) {
                            isPending = isPending(key);
                        }
                        removePending(key);
                        // The DOWNLOADED broadcast goes out before onDownloadFinished. As a
                        // result, listeners see the finished item before any save or
                        // stopForeground that a zero count triggers.
                        broadcastDownloaded(key, path);
                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                    if (!saveInCache) {
                        // Downloaded for another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // The updater needs all three of the file, key and path to record the
                        // entry in another cache file, so an event missing any of them is dropped
                        // here.
                        if ((filename != null) && !filename.isEmpty()
                                && (key != null) && !key.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            // The updater runs as a foreground service; ContextCompat chooses
                            // startForegroundService on Android O and later and startService
                            // before that. Its results come back as the AudioCacheUpdater
                            // broadcasts handled by AudioCacheUpdaterReceiver.
                            Intent updater = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first. The puts that follow
                                // then overwrite any extras of the same name with the values
                                // checked above.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.example.audioapp.extra.KEY", key);
                            updater.putExtra("com.example.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (saveInCache || cacheMap.isKnown(key))) {
                    // Missing byte counts default to 0, which gives a bar with no maximum.
                    long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    String filePart = (path != null) ? baseName(path) : "";
                    // Reuses the one shared builder, so the text and progress are set again on
                    // every event. Example: a total of 4000000 with 1000000 done gives a
                    // determinate bar at a quarter.
                    Notification notification = buildNotification()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id that download() passes to startForeground, so the ongoing
                    // foreground notification is updated in place instead of a new one being
                    // added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (saveInCache || cacheMap.isKnown(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    // Only a download that holds a count ends one here. This keeps activeDownloads
                    // matched to the downloads counted in download().
                    if (saveInCache || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (saveInCache || cacheMap.isKnown(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    // When the downloader supplies a message, it is sent in the FILE extra.
                    // Otherwise broadcastError sends an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioapp.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (saveInCache || isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater for downloads that finished for a cache file other
     * than the current one. It never touches cacheMap; it only settles the pending set, the
     * counter and the broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent callback = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // Membership is read before removal. A DOWNLOADED broadcast is sent either
                    // way, but a count ends only if this key held one.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        removePending(key);
                    }
                    broadcastDownloaded(key, path);
                    if (wasPending) {
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheSaver. Only the file named by savingFilename is acted on, so a
     * result for an earlier save that was replaced by another filename is ignored. Each outcome
     * marks the saver idle and then runs a deferred load if pendingLoad names one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveMillis advances only on success, so hasChangedSinceSave stays
                        // true after a cancelled or failed save. It takes the time the save was
                        // started, so a change made while it ran is still saved later.
                        lastSaveMillis = saveStartMillis;
                        broadcastSaved(filename);
                        // Clearing the name lets startSave accept the same filename again, since
                        // it skips a filename equal to savingFilename.
                        savingFilename = "";
                        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                            startLoad(pendingLoad);
                            // startLoad clears pendingLoad only when it starts a load. Clearing it
                            // here also covers the case where that file was already loading and
                            // startLoad did nothing.
                            pendingLoad = "";
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                            startLoad(pendingLoad);
                            pendingLoad = "";
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                            startLoad(pendingLoad);
                            pendingLoad = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache file whose entries cacheMap holds. It is empty until prepareCache sets it, and then
     * serves as the default for SAVE_CACHE and LOAD_CACHE and as the AUDIO_CACHE_FILENAME of each
     * download.
     */
    String currentFilename = "";
    /**
     * Replaced by prepareCache and mergeCache, and set to null in onDestroy, after which the API
     * methods return defaults.
     */
    AudioCacheMap cacheMap = null;
    /**
     * Static, so it is shared by every instance of the service. It is created on the first
     * putCacheMap, maps cache filenames to maps, and is how a map reaches the saver, which is
     * given only the filename.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * File of the save in progress. It is null until onCreate and "" when no save is running.
     */
    private String savingFilename = null;
    /**
     * Raised by status changes and loads; compared with lastSaveMillis to decide whether a save is
     * needed.
     */
    private long lastChangeMillis = 0;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * File of the load in progress. It is "" when idle, and it is what the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR results are matched against.
     */
    private String loadingFilename = null;
    private long lastSaveMillis = 0;
    /**
     * Time the current save began. It becomes lastSaveMillis only if that save succeeds.
     */
    private long saveStartMillis = 0;
    /**
     * A load to run once the current save ends. It is "" when there is none.
     */
    private String pendingLoad = "";
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Built once by buildNotification and then reused, which is why every caller sets its own text
     * and progress.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * Number of downloads holding the foreground notification. It is raised by download() and
     * lowered by onDownloadFinished, which clamps it at zero.
     */
    private int activeDownloads = 0;
    private AudioCacheApi.StatusListener externalStatusListener = null;
    /**
     * Keys whose download end should lower activeDownloads. It is null whenever the set would be
     * empty.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load merges another file's map into the
     * current one. A plain load is only applied when it is for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false, and nothing is broadcast, when the file is the
                        // current one or no map for it is registered.
                        boolean merged = mergeCache(filename);
                        if (merged) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // The map registered for the file is adopted and the entries of the
                        // previous current map are merged into it. If none is registered,
                        // prepareCache makes a new empty map and starts another load.
                        prepareCache(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        // Marking a change makes the next saveCacheIfChanged write the loaded and
                        // merged state.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For merge loads a missing file is only recorded, so isNotFound reports it
                    // from then on; no error reaches clients.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped; only the plain load in progress reports an
                // error.
                if (! mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers get no file or message with this error.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, which puts its message in FILE, this sends the message in
     * ERROR_MESSAGE and the key or filename in FILE.
     */
    void broadcastErrorFor(String filename, String errorFile) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorFile);
        intent.putExtra("com.example.audioapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The last '/' is used, and '\\' is looked for only when there is no '/'. Examples:
     * "dir/song.mp3" gives "song.mp3"; "C:\\x\\y.mp3" gives "y.mp3"; "a/b\\c.mp3" gives
     * "b\\c.mp3"; null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int posUnix = path.lastIndexOf('/');
        int posWin = path.lastIndexOf('\\');
        int pos = (posUnix >= 0) ? posUnix : posWin;
        String filePart = (pos >= 0) ? path.substring(pos + 1) : path;
        return filePart;
    }

    /**
     * A null map removes the entry for the name. A null or empty name is ignored, so an unset
     * currentFilename never enters the registry.
     */
    public static void putCacheMap(String sourceName, AudioCacheMap cacheMap) {
        if (sourceName != null && sourceName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(sourceName, cacheMap);
                }
                else {
                    cacheMaps.remove(sourceName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap findCacheMap(String sourceName) {
        if (sourceName != null && sourceName.length() > 0) {
            return (cacheMaps != null) ? cacheMaps.get(sourceName) : null;
        }
        return null;
    }

    /**
     * Example: a change at 1000 with the last save at 900 gives true. A save started at 1100 that
     * succeeds sets lastSaveMillis to 1100, and this returns false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Always saves under currentFilename. startSave ignores an empty filename, so nothing is saved
     * before prepareCache has run.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Folds the map loaded from another file into the current cache. The current entries are
     * merged into the loaded map, which is then adopted and registered under currentFilename. The
     * source file is deleted in the background and marked not found, and its registry entry is
     * dropped. Returns true only when a registered map for a different, non-empty filename was
     * found.
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap loadedMap = findCacheMap(filename);
                if (loadedMap != null) {
                    loadedMap.deleteListener = deleteListener;
                    loadedMap.statusListener = statusListener;
                    if ((loadedMap != cacheMap) && (cacheMap != null)) {
                        loadedMap.mergeFrom(cacheMap);
                    }
                    cacheMap = loadedMap;
                    putCacheMap(currentFilename, cacheMap);
                    // The name is resolved in the app's private files directory, and only an
                    // existing file is handed to FileDeleteTask.
                    File file = getFileStreamPath(filename);
                    final String currentPath = file.getAbsolutePath();
                    boolean exists = file.exists();
                    if (exists) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // the result of removing the merged file is not needed
                            }
                        });
                        task.execute(new String [] { currentPath });
                    }
                    // Marking the merged file as not found lets isNotFound report it even before
                    // the background delete ends.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    merged = true;
                }
            }
        }
        return merged;
    }

    /**
     * Looks up "notfound_" plus the filename in the preferences named by TAG. Callers must pass a
     * non-null name; an empty name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply commits in memory at once and writes to disk in the background, so the
                    // marker can be read straight away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The channel id matches the channel that onCreate creates on Android O and later. The
     * settings make the notification ongoing and silent after its first alert.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Dropping the set when it empties keeps the rule that an empty pending set is null, which
     * isPending and addPendingDownload both handle.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Attached to every map the service adopts, so deletions done inside the map are reported as
     * DELETED or as an error carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Raising lastChangeMillis here is what makes status changes count as unsaved changes. Each
     * change is also broadcast as STATUS_CHANGE with the status name and the key in FILE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.audioapp.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The map exists before onCreate, but its status listener is only attached in onCreate,
     * because broadcasting needs localBroadcastManager.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteListener);
    }

    void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The map is registered under the filename before the saver starts, since the intent carries
     * only the name. A request for the filename already being saved is skipped. A different
     * filename replaces savingFilename, so results for the older save are then ignored by the
     * saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        boolean canDo = (filename != null) && (filename.length() > 0) && (map != null);
        if (canDo && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or when
     * a download was started. It returns false when there is no map, the key is empty, or there is
     * no network. Each path that does not leave the key pending ends its count at once. onCreate
     * must have run first.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent callback) {
        if (isPending(key)) {
            return true;
        }
        Notification notification = buildNotification()
                .setContentText("")
                .build();
        // The counter is raised and the foreground notification shown before any check. Calls
        // that return early below end their count again through onDownloadFinished.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null) {
            onDownloadFinished();
            return false;
        }
        if ((key != null) && (key.length() > 0)) {
            // An existing entry is reused only if its file is still on disk. Otherwise the key is
            // downloaded again into a new path.
            if (!overwrite && cacheMap.contains(key)) {
                String path = cacheMap.getPath(key);
                boolean exists = (new File(path)).exists();
                if (exists) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
                    intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            boolean connected = ConnectivityUtils.isConnected();
            if (connected) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The new path is stored in the map first, and the downloader is then given the
                // stored value.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell results for the current cache file from results
                // for one that has since been replaced.
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (callback != null) {
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", callback);
                }
                intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marking the key pending after the start makes a repeated call for it return true
                // at the top without counting twice.
                addPendingDownload(key);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Example: two downloads raise the count to 2. The first end brings it to 1 and nothing else
     * happens; the second brings it to 0, which saves if anything changed and removes the
     * foreground notification.
     */
    void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A request for the file already loading is skipped. Setting loadingFilename is what lets the
     * loader receiver match CANCELLED and ERROR results to this load.
     */
    void startLoad(String filename) {
        boolean canDo = (filename != null) && (filename.length() > 0);
        if (canDo) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Switches the service to the map for filename. A registered map gets the service listeners,
     * takes in the current entries if asked, and is adopted. Otherwise a fresh empty map is
     * registered and a load of the file is started. currentFilename is updated in both cases.
     */
    void prepareCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            startLoad(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeCurrent && cacheMap != null) {
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder over this service.
        return new LocalBinder(this);
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline, or the key is
     * not in the map. It returns true otherwise, even when the entry has no path and nothing
     * changes. For a file that exists, the outcome arrives later in the FileDeleteTask callback.
     */
    public boolean delete(final String key) {
        if (cacheMap != null) {
            boolean canDo = (key != null) && (key.length() > 0);
            if (canDo && ConnectivityUtils.isConnected()) {
                if (!cacheMap.contains(key)) {
                    return false;
                }
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    boolean exists = (new File(path)).exists();
                    if (exists) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(new String[] { path });
                        return true;
                    }
                    else {
                        // A file already missing from disk is reset at once as not downloaded,
                        // without a DELETED broadcast.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * localBroadcastManager must be set before any receiver is registered or any broadcast is
     * sent. The channel only exists on Android O and later. A missing map or EMPTY_MAP is replaced
     * by a fresh map. Each receiver is registered only if it is not already set, and setting
     * savingFilename and loadingFilename to "" marks the saver and loader idle.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.setContext(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
        // filename is given.
        String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // nothing to do, the service is running
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoad(filename);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // not handled here
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent callback = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, callback);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receivers are unregistered first so no result arrives while the map is being released. A
     * last save is started if needed, and then the listeners are detached and the map is dropped,
     * after which the API methods return defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns CacheItem.empty() when there is no map, for example after onDestroy.
     */
    @Override
    public CacheItem getItem(String sourceName) {
        return (cacheMap != null) ? cacheMap.getItem(sourceName) : CacheItem.empty();
    }

    @Override
    public void setProgress(String sourceName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(sourceName, progress);
    }

    @Override
    public void setDownloaded(String sourceName, boolean downloaded) {
        if (cacheMap != null) cacheMap.setFlag(sourceName, downloaded);
    }

    @Override
    public void setStatus(String sourceName, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(sourceName, status);
    }

    @Override
    public boolean isKnown(String sourceName) {
        return (cacheMap != null) ? cacheMap.isKnown(sourceName) : false;
    }

    @Override
    public boolean contains(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    @Override
    public String getFilePath(String key) {
        // Gives "" when there is no map, rather than null.
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     * The file on disk for a cache item's localPath. The map keeps that path absolute, so it is
     * returned as it is.
     */
    public String getLocalPath(String path) {
        return path;
    }
}
