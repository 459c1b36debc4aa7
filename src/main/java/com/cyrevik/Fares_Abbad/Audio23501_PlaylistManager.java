/*
 * Loads, expands and saves a playlist on the IntentService worker thread, persists each step's
 * status in shared preferences and reports results through local broadcasts. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. LOAD reads a file through PlaylistLoader into the static
 * currentPlaylist. EXPAND builds a new playlist from resource string arrays through
 * PlaylistExpander, replaces currentPlaylist and can then save it. SAVE writes currentPlaylist to
 * a private file. CANCEL is caught in onStartCommand on the main thread, so the cancelled flag and
 * the volatile loader and expander fields are shared between threads. The static status queries
 * read the persisted value, so callers need no service instance.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.Fares_Abbad.Playlist.PlaylistExpander;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistExpander.ExpanderState;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistLoader;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23501_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Static and shared across service instances. LOAD and EXPAND replace it, EXPAND and SAVE read
    * it, and the static accessors expose it.
    */
   private static Playlist currentPlaylist;
   /**
    * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name as
    * the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy read and change this on the main thread while
    * the worker thread uses it.
    */
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistExpander playlistExpander;
   /**
    * Set by CANCEL and checked by LOAD and EXPAND. Nothing shown sets it back to false.
    */
   private volatile boolean cancelled;

   public Audio23501_PlaylistManager() {
      super("Audio23501_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
    * check, because loadPlaylist tests it only when it is positive.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.example.audioapp.Audio23501.PlaylistManager.action.LOAD", null, context, Audio23501_PlaylistManager.class);
      intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when loading is cancelled, fails, is stale, finds no
    * file or throws an IOException. On cancel or FAILED no status is written here, so the status
    * stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // Taken before load, so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(!this.playlistLoader.isCancelled() && !(this.playlistLoader.state == LoaderState.FAILED)) {
               // Example: with maxAgeMillis of one day (86,400,000) and a timestamp 90,000,000 ms
               // before now, age exceeds the limit, giving STALE and null. A timestamp later than
               // now gives a negative age.
               long age = now - this.playlistLoader.timestamp;
               // A positive maximum age rejects playlists that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               // AudioService is told about the playlist here, before onHandleIntent broadcasts
               // PLAYLIST_LOADED.
               playlist = new Playlist(this.playlistLoader, this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Returns UNKNOWN when no status has been stored yet.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.example.audioapp.Audio23501.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", result.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
         }
      }

      return result;
   }

   /**
    * Action and broadcast names in this class start with this prefix. Extra keys use a different
    * one.
    */
   public static String getActionPrefix() {
      return "com.example.audioapp.Audio23501.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Null or empty arguments go straight to ERROR_SAVING plus an error broadcast. On success the
    * method returns early with SAVED and a PLAYLIST_SAVED broadcast. Any IOException from opening,
    * writing, flushing or closing falls through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.state = LoaderState.SAVING;
            DataOutputStream stream = null;

            try {
               // MODE_PRIVATE replaces any existing file with that name.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
               this.playlistLoader.write(stream);
               this.playlistLoader.state = LoaderState.DONE;
            } catch (IOException writeException) {
               this.playlistLoader.state = LoaderState.FAILED;
               // Rethrown so the outer catch skips SAVED and the code below records ERROR_SAVING.
               throw writeException;
            } finally {
               // close sits in its own finally, so the file is closed even when flush throws.
               if(stream != null) {
                  try {
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }

            }

            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so static getStatus calls see the new value as soon as this
    * returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.example.audioapp.Audio23501.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Null arguments are left out of the extras, so receivers must check for their presence.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      // EXPANDING also counts as saving, so a playlist being expanded reports both loading and
      // saving.
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loading or saving loader is marked CANCELLED, except when the status is SAVING. A pending
    * or running expander is cancelled.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null
            && (this.playlistLoader.state == LoaderState.LOADING || this.playlistLoader.state == LoaderState.SAVING)) {
         this.playlistLoader.state = LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null
            && (this.playlistExpander.state == ExpanderState.PENDING || this.playlistExpander.state == ExpanderState.RUNNING)) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.example.audioapp.Audio23501.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
            // Defaults to a day when the extra is absent. createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked after load returns and wins even when a playlist was
               // loaded. Any of the three flags gives CANCELLED_LOADING.
               if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                     // new playlist.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                     return;
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                     // the loader failed.
                     notLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }

                  return;
               }
            } else {
               // Reached for a missing or empty file name.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("com.example.audioapp.Audio23501.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Local copy, so a later setCurrentPlaylist call does not change the playlist this
               // run works on.
               Playlist current = currentPlaylist;
               if(current != null) {
                  String playlistId = current.id;
                  boolean saveAfterExpanding = false;
                  // These extras carry string-array resource ids, all defaulting to 0 when absent.
                  int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                  // A null file name passes this test. savePlaylist later rejects it with
                  // ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  Playlist expanded;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, current.id);
                     return;
                  } else if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // The expander starts from the current playlist's id, title, shuffle,
                        // author, description and start index, then expands the four parallel
                        // arrays.
                        this.playlistExpander = new PlaylistExpander(current.id, current.title);
                        if(this.playlistExpander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.playlistExpander.shuffle = current.shuffle;
                           this.playlistExpander.author = current.author;
                           this.playlistExpander.description = current.description;
                           this.playlistExpander.startIndex = current.startIndex;
                           expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // Checked after expand returns. A cancel during expansion discards the result.
                  if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                     return;
                  }

                  if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService is told first, then currentPlaylist is replaced, then
                     // PLAYLIST_EXPANDED goes out.
                     AudioService.onPlaylistExpanded(expanded);
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);

                     // The save runs after the expanded broadcast, so the status moves on from
                     // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }

                  return;
               }

               // Reached only when there was no current playlist to expand.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            if("com.example.audioapp.Audio23501.PlaylistManager.action.SAVE".equals(action)) {
               // A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand.
         }
      }

   }

   /**
    * Runs on the main thread for every start request, so CANCEL takes effect at once instead of
    * waiting in the queue behind the running work. The intent still goes to super, which queues
    * it, and onHandleIntent matches no action for it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.example.audioapp.Audio23501.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
               this.playlistLoader.state = LoaderState.CANCELLED;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy cancelling any loader or expander
            // still marked active.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
