package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.Fares_Abbad.Playlist.PlaylistExpander;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistExpander.ExpanderState;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistLoader;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is caught in onStartCommand so it can reach a running job. Status is stored in SharedPreferences
 * so other components can read it through the static getters.
 */
public class Audio23501_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Shared by every instance. Replaced only after a successful load or expansion, or through
    * setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy write these fields on the main thread while
    * onHandleIntent reads them on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistExpander playlistExpander;
   private volatile boolean cancelled;

   public Audio23501_PlaylistManager() {
      super("Audio23501_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.example.audioapp.Audio23501.PlaylistManager.action.LOAD", null, context, Audio23501_PlaylistManager.class);
      intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
      // A maximum age of 0 turns off the staleness check.
      intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The status
    * is set here except for cancelled and failed loads.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // The timestamp is taken before load runs, so the age counts from the start of the
            // load.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(!this.playlistLoader.isCancelled() && !(this.playlistLoader.state == LoaderState.FAILED)) {
               long age = now - this.playlistLoader.timestamp;
               // A positive maximum age rejects playlists that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               PlaylistLoader loader = this.playlistLoader;
               playlist = new Playlist(loader, this);
               this.setStatus(PlaylistStatus.FRESH);
               // The service is told about the playlist before onHandleIntent sends
               // PLAYLIST_LOADED.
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
      // Mode 0 is MODE_PRIVATE. Returns UNKNOWN when no status has been stored yet.
      SharedPreferences prefs = wrapper.getSharedPreferences("com.example.audioapp.Audio23501.PlaylistManager", 0);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            String statusName = result.name();
            statusName = prefs.getString("STATUS", statusName);
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant.
            result = PlaylistStatus.valueOf(statusName);
         }
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.example.audioapp.Audio23501.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING with an
    * error broadcast.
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
               // Mode 0 (MODE_PRIVATE) replaces any existing file with that name.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, 0)));
               this.playlistLoader.write(stream);
               this.playlistLoader.state = LoaderState.DONE;
            } catch (IOException writeException) {
               this.playlistLoader.state = LoaderState.FAILED;
               // The exception is rethrown so the outer catch ends in ERROR_SAVING. An IOException
               // from flush or close in the finally block takes the same path.
               throw writeException;
            } finally {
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
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
   }

   /**
    * commit() writes synchronously, so getStatus and receivers of any broadcast sent afterwards
    * see the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.example.audioapp.Audio23501.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            String statusName = newStatus.name();
            editor.putString("STATUS", statusName);
            editor.commit();
         }
      }

   }

   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      // This reports the current status, so setStatus must be called before this method.
      String statusName = this.status.name();
      errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", statusName);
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
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      // Counts as loading while either LOADING or EXPANDING.
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      // Also reports true while the status is EXPANDING.
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
      this.broadcastManager = manager;
   }

   @Override
   public void onDestroy() {
      // The loader is not marked cancelled while the status is SAVING, so a save in progress is
      // left to finish.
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
         String key = "com.example.audioapp.Audio23501.PlaylistManager.action.LOAD";
         if(key.equals(action)) {
            // Set first so isLoading reports true for the whole job, including the empty file name
            // path.
            this.setStatus(PlaylistStatus.LOADING);
            key = "com.example.audioapp.PlaylistManager.extra.FILENAME";
            String fileName = intent.getStringExtra(key);
            key = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
            // Defaults to 86400000 ms (24 hours) when the extra is absent. createLoadIntent always
            // passes 0.
            long maxAgeMillis = intent.getLongExtra(key, 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancellation takes priority over the load result, even a successful one.
               if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
               } else {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before broadcasting so receivers get the new playlist from
                        // getCurrentPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", fileName);
                        String idKey = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
                        String playlistId = loaded.id;
                        loadedIntent.putExtra(idKey, playlistId);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                     // loader failed without throwing.
                     String statusName = this.status.name();
                     notLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", statusName);
                     String fileNameKey = "com.example.audioapp.PlaylistManager.extra.FILENAME";
                     notLoadedIntent.putExtra(fileNameKey, fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }

                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, (String)null);
            }
         } else {
            String expandAction = "com.example.audioapp.Audio23501.PlaylistManager.action.EXPAND";
            if(expandAction.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist current = currentPlaylist;
               if(current != null) {
                  // Captured before expansion so error broadcasts name the playlist that was being
                  // expanded.
                  String playlistId = current.id;
                  boolean saveAfterExpanding = false;
                  // Missing ids default to 0. That is not a valid resource id, so getStringArray
                  // throws Resources.NotFoundException.
                  int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                  // A missing file name passes this test. savePlaylist later rejects it with
                  // ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  Playlist expanded;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError((String)null, current.id);
                     return;
                  } else if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.playlistExpander = new PlaylistExpander(current.id, current.title);
                        if(this.playlistExpander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           PlaylistExpander expander = this.playlistExpander;
                           // Shuffle, author, description and start index carry over from the
                           // current playlist to the expanded one.
                           expander.shuffle = current.shuffle;
                           expander.author = current.author;
                           expander.description = current.description;
                           expander.startIndex = current.startIndex;
                           expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // If the expander was cancelled, any playlist it built is discarded.
                  if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError((String)null, playlistId);
                     return;
                  }

                  if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        String idKey = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
                        String expandedId = expanded.id;
                        expandedIntent.putExtra(idKey, expandedId);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     // Saving runs after the EXPANDED broadcast, so the status then moves on to
                     // SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError((String)null, playlistId);
                  }

                  return;
               }

               // With no current playlist, the error broadcast carries neither a file name nor an
               // id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String)null, (String)null);
               return;
            }

            String saveAction = "com.example.audioapp.Audio23501.PlaylistManager.action.SAVE";
            if(saveAction.equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever playlist is current. If there is none, the result is ERROR_SAVING.
               Playlist toSave = currentPlaylist;
               String fileNameKey = "com.example.audioapp.PlaylistManager.extra.FILENAME";
               String fileName = intent.getStringExtra(fileNameKey);
               this.savePlaylist(toSave, fileName);
            } else {
               // Cancellation itself is handled in onStartCommand
               String cancelAction = "com.example.audioapp.Audio23501.PlaylistManager.action.CANCEL";
               cancelAction.equals(action);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so CANCEL reaches a job already
      // running in onHandleIntent.
      if(intent != null) {
         String action = intent.getAction();
         String cancelAction = "com.example.audioapp.Audio23501.PlaylistManager.action.CANCEL";
         if(cancelAction.equals(action)) {
            // Never reset, so any later LOAD or EXPAND handled by this instance also ends as
            // cancelled.
            this.cancelled = true;
            if(this.playlistLoader != null) {
               PlaylistLoader loader = this.playlistLoader;
               LoaderState cancelledState = LoaderState.CANCELLED;
               loader.state = cancelledState;
            }

            if(this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            this.stopSelf();
         }
      }

      // The superclass still queues CANCEL, and onHandleIntent ignores it when it arrives.
      return super.onStartCommand(intent, flags, startId);
   }
}
