/*
 * Owns one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused. Each
 * new track releases the old player, builds a new one and prepares it asynchronously, and the
 * player callbacks move the state on. Every state change is copied into the playlist and
 * broadcast. Playlists come from a bound client through setPlaylist, or from the playlist
 * manager's worker thread through runningService, posted to the main thread. Remote items play
 * from the shared audio cache when a downloaded file exists. Audio focus is requested on every
 * resume and abandoned when the player is released.
 */
package com.cyrevik.Fares_Abbad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist through a MediaPlayer: assets under the playlist's folder, remote
 * files and live streams. Takes its commands as intents, answers bound clients through its
 * getters and tells of every change by local broadcasts.
 */
public class AudioService
	extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener
{
	/** The player's states; the STATE extra carries their names. */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.cyrevik.Fares_Abbad.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.cyrevik.Fares_Abbad.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.cyrevik.Fares_Abbad.audio.action.STOP";
	private static final String ACTION_PREV = "com.cyrevik.Fares_Abbad.audio.action.PREV";
	private static final String ACTION_NEXT = "com.cyrevik.Fares_Abbad.audio.action.NEXT";
	private static final String BROADCAST = "com.cyrevik.Fares_Abbad.broadcast.";
	private static final String EXTRA = "com.cyrevik.Fares_Abbad.extra.";
	/** The shared cache file that the screens load into the audio cache service. */
	static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, which playlists the manager makes on its worker thread are handed to. */
	private static volatile AudioService runningService;

	/** The position in milliseconds that the next prepared track starts at. */
	public int resumePosition;

	/**
	 * Bound to the main looper, so playlists handed over from other threads are taken on the
	 * thread that runs the service's callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	/** The item the player holds, or null when stopped. */
	private AudioItem currentItem;
	/** Set while the player holds an item that comes over the network, not from the device. */
	private boolean streaming;
	/**
	 * Changed only through setState, so the playlist's copy and the broadcasts stay in step with
	 * it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/** Set while paused for a passing loss of audio focus, so that playing resumes when it returns. */
	private boolean autoResume;
	/** Set by a pause while the track is still preparing: it is then prepared paused. */
	private boolean pauseWhenPrepared;
	/** The playlist a PLAY intent waits for, and the track it asked for. */
	private String pendingPlaylistId;
	/**
	 * -1 when the PLAY intent gave no index; applied through setCurrentIndex once the awaited
	 * playlist arrives.
	 */
	private int pendingIndex;

	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Published last, once broadcastManager and audioManager are set for any posted
		// takePlaylist to use.
		runningService = this;
	}

	@Override public void onDestroy()
	{
		// Cleared only if it still points at this instance, so a newer one isn't unpublished.
		if (runningService == this)
			runningService = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent)
	{
		return new LocalBinder(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent counts as no action, and nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREV.equals(action) && playlist != null)
		{
			playlist.previous();
			startTrack();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			startTrack();
		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// intents arrive.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track a PLAY intent names. A paused current track resumes. A playlist id that is
	 * not the one held, with a load intent, has the playlist manager load that list first.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// For example, while holding list A, a PLAY for B with a load intent records B and the
		// index and waits for takePlaylist. The same id, or a PLAY without a load intent, goes
		// straight on below.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try
			{
				// The pending fields stay set until a playlist with this id reaches takePlaylist;
				// failing to send clears them and reports an error.
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
				String title = intent.getStringExtra(EXTRA + "TITLE");
				sendError(title != null ? title : "");
			}
			return;
		}
		// Without a playlist, and with nothing to load, PLAY is ignored.
		if (playlist == null)
			return;
		// For example, paused at track 3, a PLAY with -1 or 3 resumes where it paused, but a PLAY
		// with 4 starts track 4 from the beginning.
		if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index)))
		{
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Opens the playlist's current item and prepares it; playing starts once it is prepared. */
	private void startTrack()
	{
		// releasePlayer also clears currentItem and abandons focus, so a failure below leaves
		// nothing half-set.
		releasePlayer();
		// Drops a pause requested while the previous track was preparing.
		pauseWhenPrepared = false;
		currentItem = playlist.getCurrentItem();
		if (currentItem == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// Asset names are relative to the playlist's folder when it has one; for example,
				// folder "music" and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			}
			else
			{
				// A copy downloaded into the shared cache plays from the device.
				AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
				CacheItem cached = cache != null ? cache.getItem(currentItem.uri) : CacheItem.empty();
				// Streams unless the cache entry is marked downloaded and its file still exists.
				// For example, a downloaded entry whose file was deleted falls back to the URI.
				streaming = !(cached.downloaded && new File(cached.localPath).isFile());
				player.setDataSource(streaming ? currentItem.uri : cached.localPath);
			}
			// Returns at once; onPrepared or onError follows when the player is ready or fails.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The return skips the broadcasts below, so a track that can't be opened is reported
			// only as an error with Stopped.
			fail();
			return;
		}
		// Broadcasts go out in a fixed order: TRACK_CHANGED, then STATE_CHANGED with Preparing,
		// then the new now-playing text.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	@Override public void onPrepared(MediaPlayer mediaPlayer)
	{
		// The stored position is used once and then cleared, so later tracks start at 0.
		if (resumePosition > 0)
			mediaPlayer.seekTo(resumePosition);
		resumePosition = 0;
		// For example, a pause that came during preparation leaves the track Paused at the sought
		// position, without starting it or taking focus.
		if (pauseWhenPrepared)
			setState(PlaybackState.Paused);
		else
			resume();
	}

	@Override public void onCompletion(MediaPlayer mediaPlayer)
	{
		// With no playlist, or when next() reports no further track, the service stops itself.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			startTrack();
		else
			stop();
	}

	@Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override public void onAudioFocusChange(int change)
	{
		// On regaining focus, only a track paused by a focus loss resumes; a track the user paused
		// stays paused.
		if (change == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (autoResume && state == PlaybackState.Paused)
				resume();
		}
		else if (state == PlaybackState.Playing)
		{
			pause();
			// Set after pause(): a transient loss allows resuming later, while a permanent
			// AUDIOFOCUS_LOSS does not.
			autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void resume()
	{
		// Cleared so that a later focus gain can't restart a track that was paused on purpose.
		autoResume = false;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// Every shown caller reaches this only from onPrepared or the Paused state, so the player
		// is always prepared here.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause()
	{
		// A pause while Preparing is remembered for onPrepared. A pause in any other state clears
		// the flag, and only Playing actually pauses.
		pauseWhenPrepared = state == PlaybackState.Preparing;
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The Stopped broadcast goes out before the service asks to be stopped.
		stopSelf();
	}

	/** Stops and tells of the error on the current item. */
	private void fail()
	{
		// The title is read before releasePlayer clears currentItem.
		String title = currentItem != null ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(title);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
			// Focus is abandoned only when a player existed, which pairs it with the request made
			// in resume.
			audioManager.abandonAudioFocus(this);
		}
		// Cleared even when there was no player, which is how stop and fail leave getCurrentItem
		// returning null.
		currentItem = null;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// Broadcast on every call, even when the state is unchanged.
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	private void sendError(String title)
	{
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, title)));
	}

	private void send(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Called by the playlist manager on its worker thread once it has loaded a playlist. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		offerPlaylist(playlist);
	}

	/** Called by the playlist manager on its worker thread with the playlist it has expanded. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		offerPlaylist(playlist);
	}

	/** Hands a playlist to the running service on its main thread. */
	private static void offerPlaylist(final Playlist playlist)
	{
		// The volatile field is read once into a local, so onDestroy clearing it can't take effect
		// between the check and the post. With no running service the playlist is dropped.
		final AudioService service = runningService;
		if (service != null && playlist != null)
			service.handler.post(new Runnable() {
				@Override public void run()
				{
					service.takePlaylist(playlist);
				}
			});
	}

	/**
	 * Takes a non-empty playlist when the service holds none (an empty one counts as none) or a
	 * PLAY intent waits for it; in the latter case the waiting track starts.
	 */
	private void takePlaylist(Playlist newPlaylist)
	{
		if (newPlaylist.size() == 0)
			return;
		boolean waiting = newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId);
		// For example, holding an empty list, any non-empty list replaces it. Holding a full list,
		// only the awaited id replaces it, and other arrivals are ignored.
		if (waiting || playlist == null || playlist.size() == 0)
			playlist = newPlaylist;
		if (waiting)
		{
			pendingPlaylistId = null;
			// Applies the index the PLAY intent asked for, -1 included.
			playlist.setCurrentIndex(pendingIndex);
			startTrack();
		}
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/** Moves the current track to the position, or makes a track still preparing start there. */
	public void seekTo(int position)
	{
		// Before preparation the position is stored for onPrepared; this also holds when Stopped,
		// where it applies to the next prepared track.
		if (isPrepared())
			player.seekTo(position);
		else
			resumePosition = position;
		// The broadcast goes out whether the seek happened now or was stored.
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPrepared()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Returns true if the player holds an item that comes over the network. */
	public boolean isStreaming()
	{
		return currentItem != null && streaming;
	}

	/** Returns the length of the prepared track in milliseconds, or -1. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Returns the position in the prepared track in milliseconds, or -1. */
	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Returns the title of the item the player holds, or "" when stopped. */
	public String getNowPlayingText()
	{
		return currentItem != null ? currentItem.title : "";
	}

	/** Returns the item the player holds, or null when stopped. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		// Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode below does
		// nothing.
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction()
	{
		// The action strings are exposed so clients can build the command intents that
		// onStartCommand understands.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
