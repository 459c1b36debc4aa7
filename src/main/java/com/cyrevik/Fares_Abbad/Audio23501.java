/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of player controls. Playback runs
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from four string-array resources or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the playlist manager service, which answers with local broadcasts.
 * onStart binds both services and registers four receivers, and onStop undoes each step. Commands
 * go to the service as start-service intents, and state, position and errors come back as
 * broadcasts that update the seek bar, time labels and rows.
 */
package com.cyrevik.Fares_Abbad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A class that implements a list of audio tracks.
 */
public class Audio23501
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener
{

	// Customize the style of the activity.
	static private boolean sessionStarted = true;
	/**
	 * Static, so one helper is shared by every instance of the activity; the parent-reachability
	 * check below is delegated to it with the fixed key shown.
	 */
	static private AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	@Override protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }
	/**
	 * These overrides fix the base class's window behavior for this screen: it has a toolbar, it
	 * is a list rather than a detail screen, and it uses no custom window color.
	 */
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }


	/** Returns the title for this activity, which is used by the Analytics engine. */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Reports the same string resource that onCreate sets as the toolbar title, so analytics
		// and the visible title always agree.
		return getString(R.string.Audio23501_activity_title);
	}



	/** Returns the type for this activity, which is used by the Analytics engine. */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}



	/** Returns an array of parent class names.
	 * @return Returns an array of parent class names. */
	@Override public String[] getParentClassNamesArray()
	{
		// onCreate scans this same array to find activityIndex, so each entry must be a class name
		// relative to the app package for that lookup to match.
		return getResources().getStringArray(R.array.activity_000_classes);
	}



	/** Returns a name for the event log. */
	private static String getEventName()
	{
		// Builds the event name from the lowercase type plus a suffix; for the type shown the
		// result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}



	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart registers and onStop unregisters the four local
		// receivers, and both must use the same manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Let them know what we're doing.
		setToolbarTitle(R.string.Audio23501_activity_title);

		// Restore previous states (shared)
		boolean wasShowingTrackInfo = false;

		// Get the music control view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub may be missing from the layout; then no controls are inflated, each
		// findViewById for a control returns null, and the null checks below skip it.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id of its own root.
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null)
				stub.setVisibility(View.GONE);
		}

		// The null test keeps an already found button; updatePlayPauseButtons fills the same
		// fields lazily, so whichever runs first does the lookup.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null ) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null ) pauseButton.setOnClickListener(this);

		// Prev, next and both mode indicators share this activity as their click listener, and
		// onClick picks the action by view id.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) repeatIndicator.setOnClickListener(this);

		// Get the recycler view and set the layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The adapter is not attached here; refreshPlaylistView attaches it once a playlist
		// exists, which can be now or only after a manager broadcast.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get our activity index.
		if (activityIndex == -1)
		{
			// Compares the full class name with each entry prefixed by the package and a dot; for
			// an entry "Audio23501" the match needs getClass().getName() to equal the package name
			// plus ".Audio23501".
			String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String myClassName = getClass().getName();
			String packageName = this.getPackageName() + ".";
			int index, count = parentClassNames.length;
			for (index = 0; index < count; index += 1)
			{
				if (myClassName.equals(packageName + parentClassNames[index]))
					break;
			}

			// Not listed in the class names array.
			if (index >= count) index = -1;
			// Stays -1 when no entry matched; activityIndex is later handed to
			// ActivityTitles.getTitle to name this screen in share text.
			activityIndex = index;
		}

		// Restore the saved state.
		if (savedInstanceState != null)
		{
			// Each key here must match the one written in onSaveInstanceState exactly; a mismatch
			// gives the default value without any error.
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending info request also counts as showing info, which makes the playlist
			// load below pass a maximum age of 0 instead of DateUtils.DAY_IN_MILLIS.
			if (pendingItem != null) wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved status line again; setTrackTitle looks the title view up itself and
			// stores the text back into statusText.
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was asked for. A value of 0 or more is played by
			// refreshPlaylistView or by onServiceConnected, whichever first has both the playlist
			// and the service.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Get playlist.
		startPlaybackPending = false;
		// While the manager is still loading, no playlist is built here; the PLAYLIST_LOADED
		// broadcast supplies it later through PlaylistManagerReceiver.
		if (!Audio23501_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Expandable playlists come from the manager's saved file and arrive as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; needRefreshAction keeps the
				// refresh item in the menu so the user can expand again.
				loadPlaylist(wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable playlists are built synchronously from four parallel resource
				// arrays, one entry per track in each, with shuffle and repeat taken from the
				// app-wide preferences.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.playlistId = "Audio23501/playlist_231523_62321_23501";
				playlistBuilder.sourceKind = Playlist.PlaylistBuilder.BuilderSourceKind.RESOURCES;
				Resources resources = getResources();
				playlistBuilder.setTracks(
						resources.getStringArray(R.array.Audio23501_track_files),
						resources.getStringArray(R.array.Audio23501_track_titles),
						resources.getStringArray(R.array.Audio23501_track_descriptions),
						resources.getStringArray(R.array.Audio23501_track_types));
				playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				playlistBuilder.playlistMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.savedActivityName = getClass().getName();
				playlist = playlistBuilder.build();

				// Attaches the adapter now; audioService is still null on a fresh instance, so any
				// auto-play waits until onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// A restored start already has both flags from the bundle; a fresh start during a load
			// still has to decide whether the refresh item belongs in the menu.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the spinner is requested; before the menu exists
			// this only sets refreshAnimationPending for onCreateOptionsMenu.
			if (Audio23501_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Make the volume keys affect the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// When no display is returned, rotation keeps its initial value of -1.
		if (display != null)
			rotation = display.getRotation();

		// Apply the default colors.
		applyToolbarColors(-1);
	}



	/**
	 * Runs on each return to the foreground and pairs with onStop. Services are bound only when
	 * not already bound or connecting, and each receiver is registered only while its field is
	 * null, so a repeated start does not register it twice.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		// Set the type of media player we'll use.
		playerType = PodcastPreferences.getPlayerType(this);

		// Register to receive service messages.
		if (!serviceBound && !serviceConnecting)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again; onStop unbinds in either the bound or the connecting state.
			serviceConnecting = true;
			Intent launchIntent = new Intent("com.cyrevik.Fares_Abbad.audio.action.START", null, this, AudioService.class);
			launchIntent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running;
			// serviceConnection.onServiceConnected then sets audioService and serviceBound.
			bindService(launchIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			// Audio service broadcasts: state, now-playing text, position, track change and error.
			// AudioServiceReceiver tells them apart by action.
			IntentFilter filter = new IntentFilter("com.cyrevik.Fares_Abbad.broadcast.STATE_CHANGED");
			filter.addAction("com.cyrevik.Fares_Abbad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyrevik.Fares_Abbad.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyrevik.Fares_Abbad.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyrevik.Fares_Abbad.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			// Playlist manager results: loaded, not loaded, saved, expanded and error, all handled
			// by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.audioapp.Audio23501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			// Cache status and load broadcasts only cause the list rows to be drawn again.
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.example.audioapp.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Display current playlist and update player state.
		refreshPlaybackUi();
	}



	@Override protected void onResume()
	{
		super.onResume();
	}



	/**
	 * Saves the list position and playback state on every pause, so refreshPlaylistView can scroll
	 * back to the same row after a restart.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		// Save current playback state.
		savePlaybackState();

		// Disable the retained instance state flag if it's set.
		retainingInstance = false;
	}



	/**
	 * Undoes what onStart set up: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache sync, unbinds both services and unregisters every receiver.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && ! Audio23501_PlaylistManager.isSaving(this))
			savePlaylist();

		if (loadTask != null)
		{
			// cancel(true) lets the sync loop stop at its next isCancelled check, and
			// onPostExecute then skips the redraw.
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound || serviceConnecting)
		{
			// serviceConnecting is tested too, because a bind still in progress has to be undone
			// as well; audioService keeps its reference until onDestroy.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceConnecting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		 // Cleared so the next setTrackTitle looks the view up again, and so the progress updater
		 // stops when it finds seekBar null.
		 trackTitleView = null;
		 seekBar = null;

		stopRefreshAnimation();
	}



	/**
	 * Only for expandable playlists: continues from where the playlist manager got to while the
	 * activity was stopped.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			// Continue with the playlist from the state the playlist manager left it in.
			PlaylistStatus playlistStatus = Audio23501_PlaylistManager.getStatus(this);
			// EXPANDED sends a new expand request, SAVED reloads the file with a one-day maximum
			// age, and any other status leaves the current playlist as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}



	/** Set to true while the instance is retained across a configuration change. */
	private boolean retainingInstance;



	/**
	 * Writes the keys that onCreate reads back; any key renamed here must be renamed there as
	 * well.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while an info request is pending; on restore its presence makes onCreate
		// treat the info dialog as showing.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The live scroll offset is read from the dialog's scroll view so that onPrepareDialog
			// can scroll back to it after recreation.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}



	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}



	/**
	 * Flags the instance as retained across the configuration change; onPause clears the flag
	 * again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Remember that the instance is being retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}



	/**
	 * Cancels any running info task, whose callbacks return early once cancelled, and drops the
	 * pending item and the service reference before the base class tears down.
	 */
	@Override protected void onDestroy()
	{
		if (infoTask != null) { infoTask.cancel(true); infoTask = null; }
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}



	/**
	 * Managed dialogs: showDialog builds each id once through this method and reuses it, calling
	 * onPrepareDialog before every show; removeDialog discards it, so the next show builds it
	 * again.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill its text fields
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both closing paths clear showingTrackInfo, so a later state save
							// records the dialog as closed.
							@Override public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog abandons the request: the task is cancelled, its
				// callback then shows nothing, and the dialog is removed so the next request
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}



	/**
	 * Runs before every show. For the info dialog it copies the trackInfo fields into the views;
	 * for the loading dialog it starts the task whose callback later shows the info dialog.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section below follows one rule: a null or empty value hides its heading,
				// divider line and text, and otherwise all three are visible while
				// showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// An empty title is shown as a placeholder string rather than hidden,
						// unlike the other sections.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							titleTextView.setText(getString(R.string.track_has_no_title));
						else
							titleTextView.setText(trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						// Nothing, so hide it.
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (artistLine != null) artistLine.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						// Nothing, so hide it.
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (albumLine != null) albumLine.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						// Nothing, so hide it.
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (yearLine != null) yearLine.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						// Nothing, so hide it.
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The description section is the only one that also restores the saved scroll
					// offset, and it does so only when a description is shown.
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						// Nothing, so hide it.
						if (descHeading != null) descHeading.setVisibility(View.GONE);
						if (descLine != null) descLine.setVisibility(View.GONE);
						if (descTextView != null) descTextView.setVisibility(View.GONE);
					}
					else
					{
						if (descHeading != null) descHeading.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (descLine != null) descLine.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
						if (descTextView != null)
						{
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);

							// Restore scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the pending layout pass; before
								// layout the content has no height and the offset would be
								// clamped.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_LOADING_TRACK_INFO:
				// Start a task to get the track info; the info dialog is shown when it completes.
				final AudioItem currentItem = pendingItem;
				if (currentItem != null)
				{
					// Live streams fetch their metadata only when the URI differs from lastHtml;
					// for the same URI the info is shown at once with the none() value, which
					// fillTrackInfo treats as no station data.
					if (currentItem.trackType.isLiveStream())
					{
						if (isDifferentHtml(currentItem.uri))
						{
							pendingItem = currentItem;
							MetadataTaskCallbacks callbacks = new MetadataTaskCallbacks() {
								@Override
								public void metadataTaskComplete(PendingTask task, AudioItem item, ShoutcastInfo shoutcastInfo)
								{
									// The callback checks for cancellation so that a request
									// abandoned through the loading dialog, or by onDestroy, shows
									// nothing.
									if (task.isCancelled())
										return;
									showTrackInfo(item, shoutcastInfo);
								}
							};
							MetadataTask loader = new MetadataTask(callbacks);
							// Kept in infoTask so the loading dialog's cancel listener and
							// onDestroy can cancel it.
							infoTask = loader;
							loader.item = currentItem;
							loader.execute(currentItem.uri);
						}
						else
						{
							showTrackInfo(currentItem, ShoutcastInfo.none());
						}
					}
					else
					{
						pendingItem = currentItem;
						AudioInfoTaskCallbacks callbacks = new AudioInfoTaskCallbacks() {
							@Override
							public void audioTaskComplete(PendingTask task, AudioItem item, ShoutcastInfo shoutcastInfo)
							{
								if (task.isCancelled())
									return;
								showTrackInfo(item, shoutcastInfo);
							}
						};
						// Other tracks are read either from the app's assets through a file
						// descriptor or from their URI by a remote task, and both report through
						// the same callbacks.
						if (currentItem.isAsset())
						{
							AssetInfoTask loader = new AssetInfoTask(callbacks);
							infoTask = loader;
							loader.item = currentItem;
							try
							{
								String filename = currentItem.uri;
								String folder = playlist.folder;
								// Asset paths are relative to the playlist folder when one is set;
								// for folder "music" and uri "a.mp3" the asset opened is
								// "music/a.mp3".
								if (folder != null && !"".equals(folder))
									filename = folder + "/" + filename;
								// openFd throws IOException when the asset cannot be opened, which
								// leads to the catch block below.
								loader.execute(getAssets().openFd(filename));
							}
							catch (IOException e)
							{
								// The request is dropped so the next one starts clean. The loading
								// dialog is removed and the failure toast shown from a post to the
								// main thread.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_LOADING_TRACK_INFO);
											String msg = getString(R.string.mediametadataretriever_no_album_art_from_asset, currentItem.uri);
											showToast(msg);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask loader = new RemoteInfoTask(callbacks);
							infoTask = loader;
							loader.item = currentItem;
							loader.execute(currentItem.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item there is nothing to look up, so only a toast saying
					// nothing is selected is posted.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									Audio23501.this,
									getString(R.string.no_selection),
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			default:
		}
	}



	/**
	 * Inflates the full menu and then removes what this screen hides. refreshItem is kept only
	 * while the refresh action is wanted, and a spinner asked for before the menu existed is
	 * started now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			// Always show the share button in the toolbar.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			// Keep the refresh item so its animation can be started and stopped.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}



	/**
	 * Runs each time the menu opens and checks the submenu entries that match the current modes
	 * from the preferences.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the check status of the shuffle/repeat submenu items.
		MenuItem menuItem, subMenuItem;
		SubMenu subMenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					// OFF and any unlisted value check the repeat-off entry.
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}



	/**
	 * Returns true for items handled here and passes the rest to the base class; the shuffle
	 * entries leave handled false, so after changing the mode they also reach the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Saves the list position and playback state before asking the manager to rebuild the
			// playlist; the answer comes back as PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String playingMessage = "";
				// With a prepared service the share text is its now-playing text, unless empty or
				// the no-track placeholder, followed by the stream URI for radio stations;
				// otherwise the playlist's current item is described.
				if (audioService != null && audioService.isPrepared())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						playingMessage = getString(R.string.listening_to, text);

					// If this is an Internet radio station, list the URL.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRadioStation())
					{
						if (playingMessage.length() > 0)
							playingMessage += " ";
						playingMessage += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						AudioItem selection = playlist.getCurrentItem();
						playingMessage = describeTrack(selection);
					}
				}
				// An empty message falls back to the listening-to string with this screen's title
				// from ActivityTitles.
				if (playingMessage.length() == 0)
				{
					playingMessage = getString(R.string.listening_to, ActivityTitles.getTitle(Audio23501.this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingMessage);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a start-service intent carrying the service's own stop
					// action, aimed at the service's class.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio23501.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows a toast; it does not move the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one, handled stays false and the item
				// goes on to the base class.
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.repeat_mode_all:
				handled = (playlist != null);
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
		}
		if (handled)
			return true;
		return super.onOptionsItemSelected(item);
	}



	/** Called to create a new context menu for the recycler view. */
	@Override
	public void onPlaylistCreateContextMenu(ContextMenu menu, int itemPosition)
	{
		// Every entry uses the row position as its item id and the group as its action, which
		// onContextItemSelected decodes; invalid rows get no entries at all.
		if (playlist != null && playlist.isValidIndex(itemPosition))
		{
			AudioItem selection = playlist.getItem(itemPosition);
			if (selection != null)
			{
				menu.setHeaderTitle(selection.title);
				menu.add(AUDIO_INFO_GROUP, itemPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio; setAsSound checks it again before
			// starting the service.
			if (ringtoneEnabled && hasTelephony())
				menu.add(TONE_1_GROUP, itemPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(TONE_2_GROUP, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(TONE_3_GROUP, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE_GROUP, itemPosition, 0, R.string.audio_context_menu_share);

			// Playing and cache entries, each on the rows where its handler can act.
			CacheItem cacheItem = cacheService != null && selection != null ? cacheService.getItem(selection.uri) : CacheItem.empty();
			// current is true only when the service plays this playlist and this row is its
			// current index; isPlayingThisPlaylist already requires audioService to be non-null,
			// so the calls below are guarded.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemPosition);
			if (cacheItem.downloaded)
				menu.add(PLAY_CACHED_GROUP, itemPosition, 0, R.string.audio_context_menu_play_cached);
			else
				menu.add(PLAY_GROUP, itemPosition, 0, R.string.audio_context_menu_play);
			if (current && audioService.isPlaying())
				menu.add(PAUSE_GROUP, itemPosition, 0, R.string.audio_context_menu_pause);
			if (current && !audioService.isStopped())
				menu.add(STOP_GROUP, itemPosition, 0, R.string.audio_context_menu_stop);
			// Reset needs the service and either the current row or a cache service in which to
			// reset the saved progress.
			if (audioService != null && (current || cacheService != null))
				menu.add(RESET_GROUP, itemPosition, 0, R.string.audio_context_menu_reset);
			// Cache entries are offered only for cacheable tracks that are not live streams:
			// cancel while queued or downloading, delete once downloaded, and otherwise download
			// or download-and-play.
			if (selection != null && selection.isCacheable() && !selection.trackType.isLiveStream())
			{
				if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)
					menu.add(CACHE_CANCEL_GROUP, itemPosition, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheItem.downloaded)
					menu.add(CACHE_DELETE_GROUP, itemPosition, 0, R.string.audio_context_menu_delete_cached);
				else
				{
					menu.add(CACHE_PLAY_GROUP, itemPosition, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CACHE_DOWNLOAD_GROUP, itemPosition, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}



	/** Called when user clicks a recycler view item. */
	@Override
	public void onPlaylistItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}



	/** Called when a context menu item is selected. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the row position set in onPlaylistCreateContextMenu, and the group
		// id selects the action; an id of -1 goes to the base class untouched.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(menuItem);

		if (menuItem.getGroupId() == AUDIO_INFO_GROUP)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					// The item is parked in pendingItem for onPrepareDialog, which starts the
					// lookup when the loading dialog is shown.
					pendingItem = audioItem;
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent serviceIntent = null;
		switch (menuItem.getGroupId())
		{
			case TONE_1_GROUP:
				if (ringtoneEnabled)
				{
					// Setting a system sound needs two grants in turn: writing system settings
					// first, then storage. Each check leads on to the next, and finally to
					// setAsSound with the stored row.
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					}
					else
					{
						checkWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					}
					return true;
				}
				break;
			case TONE_2_GROUP:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
					}
					else
					{
						checkWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemIndex);
					}
					return true;
				}
				break;
			case TONE_3_GROUP:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_SET_ALARM, itemIndex);
					}
					else
					{
						checkWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemIndex);
					}
					return true;
				}
				break;
			case SHARE_GROUP:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem selection = playlist.getItem(itemIndex);
						if (selection != null)
						{
							String shareMessage = describeTrack(selection);
							if (shareMessage.length() == 0)
								shareMessage = getString(R.string.listening_to, ActivityTitles.getTitle(Audio23501.this, activityIndex));

							serviceIntent = new Intent(Intent.ACTION_SEND);
							serviceIntent.setType("text/plain");
							serviceIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (serviceIntent != null)
					{
						startActivity(serviceIntent);
						return true;
					}
				}
				break;
			case CACHE_PLAY_GROUP:
				// Download the track into the cache and play it when it's ready.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						// A request code is drawn for each of the two PendingIntents built here:
						// the play intent, and the playlist load intent nested inside it.
						int requestCode = RequestCodes.next();
						String titleExtra = audioItem.title;
						serviceIntent = new Intent("com.cyrevik.Fares_Abbad.audio.action.PLAY", null, Audio23501.this, AudioService.class);
						serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.TRACK_INDEX", itemIndex);
						serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYLIST_ID", playlist.id);
						// The play intent carries the track index, the playlist id, the manager's
						// action prefix, an optional title and a PendingIntent that reloads the
						// saved playlist file.
						serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYLIST_MANAGER_PREFIX", Audio23501_PlaylistManager.getActionPrefix());
						if (titleExtra != null && !titleExtra.isEmpty())
							serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.TITLE", titleExtra);
						Intent playlistIntent = Audio23501_PlaylistManager.createLoadIntent(this, "Audio23501_playlist.json");
						serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

						// This PendingIntent is passed to the cache as the autoplay intent for the
						// download; a null result shows the service error toast instead.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (loadPendingIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with the same URI, autoplay flag and
							// PendingIntent starts the service.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, loadPendingIntent);
							}
							else
							{
								// Still need to use an intent to start the service.
								Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", loadPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// Items that are not cacheable, or are live streams, are ignored but still count
				// as handled.
				return true;
			case CACHE_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							// Still need to use an intent to start the service.
							serviceIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						return true;
					}
				}
				return true;
			case CACHE_CANCEL_GROUP:
				// Cancel a queued or running download.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						AudioCacheService service = cacheService;
						String uri = audioItem.uri;
						// The cancel goes straight to the downloader, and only while the cache map
						// still shows the URI as queued or downloading; the timestamp and the
						// current cache filename travel with it.
						if (service.cacheMap != null && uri != null && uri.length() > 0)
						{
							CacheItem.Status status = service.cacheMap.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
								service.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			case PLAY_GROUP:
			// Both play entries take the same path through playTrack.
			case PLAY_CACHED_GROUP:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case PAUSE_GROUP:
				// Pause player.
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex))
				{
					// Pause and stop act only on the row the service is on; resumePosition is
					// zeroed and auto-resume turned off before the intent is sent.
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				return true;
			case STOP_GROUP:
				// Stop player.
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				return true;
			case RESET_GROUP:
				// Rewind the track and reset its cache state.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing row the player also seeks to 0; other rows only have their
					// saved cache progress set to 0, which needs the cache service.
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					if (changed)
					{
						// Redraws every row so the reset shows in the list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case CACHE_DELETE_GROUP:
				// Delete the cached copy of the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						// Deleting is direct when the cache service is bound, otherwise a DELETE
						// intent with the URI starts the service.
						if (cacheService != null)
						{
							cacheService.delete(audioItem.uri);
							return true;
						}
						else
						{
							// Still need to use an intent to start the service.
							serviceIntent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Reached only after a break: a disabled tone or share entry, or a share that could not
		// build its intent. The item still counts as handled.
		return true;
	}



	/** Called when they choose back in the toolbar. */
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}



	/** Applies the toolbar colors to the music controls. */
	@Override protected void onToolbarSwatchReady(final int selectedColor, final int primaryColor)
	{
		// A selectedColor of -1 means no swatch, so the controls keep their background;
		// primaryColor is passed on, where -1 means using the toolbar theme's text color.
		if (selectedColor != -1)
		{
			toolbarSwatch = selectedColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatch);
		}
		applyToolbarColors(primaryColor);
	}



	/** Called before this activity is no longer visible. */
	@Override protected void onUserLeaveHint()
	{
	}



	/** Called when they press one of the buttons. */
	@Override public void onClick(View view)
	{
		// Null views are ignored. Each button maps to one service action sent as a start-service
		// intent, and nothing is sent while the service is unbound.
		if (view == null) return;
		Intent intent = null;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio23501.this, audioService.getClass());
					// The track index is the playlist's current index, or 0 without a playlist;
					// after prev and next moved the index to 3 while stopped, play starts track 3.
					intent.putExtra("com.cyrevik.Fares_Abbad.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cyrevik.Fares_Abbad.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio23501.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio23501.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, with
				// nothing played.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, Audio23501.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, Audio23501.this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			// Shuffle toggles between its two modes, announcing the new state with a toast.
			case R.id.indicator_shuffle:
				// Toggle the shuffle mode.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with
			// a toast.
			case R.id.indicator_repeat:
				// Toggle the repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}



	/** Called when the ads may be loaded. */
	@Override public void onDelayedAdLoad()
	{
		// Loads the banner into the same layout that onCreate used, once the base class allows
		// delayed ads.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}



	/** Sets the activity to show the content view. */
	@Override
	protected void setContentView()
	{
		// Supplies the layout whose list, controls and ad area the rest of the class looks up by
		// id.
		setContentView(R.layout.audio_main);
	}



	/** Called when a sound needs to be set as a system sound; asks for the storage permission first if needed. */
	private void checkStoragePermission(int requestCode, int itemIndex)
	{
		// The request code and row are stored because the answer arrives later, in
		// onRequestPermissionsResult or a dialog callback, and is read from these fields there.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted, so should we explain why?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explanation needed, so check it and then request if approved.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio23501.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing resets both fields to -1, the
										// value meaning no pending request.
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, so request it.
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted; do the thing.
			switch (requestCode)
			{
				// Each request code maps to one RingtoneManager type; an unknown code sets nothing
				// but still clears the stored request.
				case PERMISSION_REQUEST_SET_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}



	/** Asks the user to allow modifying system settings, sending them to Settings. */
	private void checkWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// The explanation is always shown first, since this grant is only given on the system
		// settings screen; the outcome comes back through onActivityResult with
		// PERMISSION_REQUEST_WRITE_SETTINGS.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		// Need to show an explanation and send the user to Settings.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names the package whose settings screen is opened.
								intent.setData(Uri.parse("package:com.cyrevik.Fares_Abbad"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}



	/** Handles permission grants or denies for sound file access. */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The row comes from permissionItemIndex, stored earlier; grantResults can be empty when
		// the request is interrupted, hence the length check before reading element 0.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including codes passed on to the base class.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}



	/** Handles activity results. */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// On return from the settings screen, a granted write permission moves on to the storage
		// check with the stored request, and a refusal drops the request.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			// Back from the system settings screen.
			if (canWriteSettings())
			{
				// Both fields must still hold a request; a reset in between means it was
				// abandoned.
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					checkStoragePermission(permissionRequestCode, permissionItemIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}


		super.onActivityResult(requestCode, resultCode, data);
	}



	/** Sets the track as ringtone, notification or alarm sound. */
	private void setAsSound(int itemIndex, int soundType)
	{
		// Read-only storage is refused here, unlike in CacheSyncTask, which accepts
		// MEDIA_MOUNTED_READ_ONLY.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Checks run in order: mounted storage, a playlist, a valid row, not a live stream,
			// and a phone radio for ringtones. Each failure shows its own toast and returns.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; its broadcasts are the ones registered for in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}



	/** Returns the display name of a sound type. */
	private String getSoundTypeName(int soundType)
	{
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		int resId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}



	// Activity data
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These codes also serve as the pending-request value kept in permissionRequestCode, where -1
	 * means none.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Dialog ids for showDialog and removeDialog; they are a separate number space from the
	 * permission codes above.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * Hold the pending system-sound request and its row between the permission prompts and their
	 * answers.
	 */
	private int permissionRequestCode = -1, permissionItemIndex = -1;
	private int toolbarSwatch;
	/**
	 * Last text shown in the title area, kept so it survives recreation and can be compared with
	 * the no-track placeholder.
	 */
	private String statusText;



	/** Show a confirmation dialog. */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// Positive and negative buttons share one listener, which tells them apart by its which
		// argument; a back press or outside touch reaches the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback);
		// Add a "Cancel" button that reports to the same listener.
		builder.setNegativeButton(android.R.string.cancel, callback);
		builder.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}



	/** Shows a short toast, reusing the same toast. */
	private void showToast(String message)
	{
		// One Toast is reused, so quick repeated announcements replace the text instead of
		// queueing; null or empty messages are skipped.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}



	/** Shows the current playback time. */
	private void setCurrentTime(String time)
	{
		// The views are looked up once and cached; if a view is missing, these setters do nothing.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}



	/** Shows the total track time. */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}



	/** Shows the text in the status area. */
	private void setTrackTitle(String message)
	{
		// statusText is updated even when the view is missing, so the text can still be saved and
		// shown later.
		statusText = message;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(message);
	}



	/** Describes the track, as a string. */
	private String describeTrack(AudioItem item)
	{
		// Builds the title followed by artist, album and year in parentheses, using only the parts
		// present, appends the URI for radio stations, and uses the bare URI when there is no
		// title. The result is always wrapped in the listening-to string.
		String playingMessage = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String performers = item.artist;
				String album = item.album;
				String year = item.year;
				boolean havePerformer = (performers != null && performers.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (havePerformer || haveAlbum || haveYear)
				{
					// With title "Song", no artist, album "B" and year "2001", the text becomes
					// "Song (B, 2001)".
					title += " (";
					if (havePerformer)
					{
						title += performers;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRadioStation())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				playingMessage = title;
			}
			else
			{
				// Without a title the URI alone is used, or nothing when it is empty as well.
				String radioStation = item.uri;
				if (radioStation != null && radioStation.length() > 0)
					playingMessage = item.uri;
			}

		}
		return getString(R.string.listening_to, playingMessage);
	}



	/** Fills in the track info fields from the item and its Shoutcast info. */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// With station data, the title gets the current song two line breaks below it, and the
		// station text lists status, listeners, peak, maximum and bitrate on separate lines;
		// without it only the title and description are set. Artist, album and year are always
		// cleared, so onPrepareDialog hides them.
		String shoutcastText;
		// none() is compared by identity, so only that exact instance counts as no data.
		if (info != null && info != ShoutcastInfo.none())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle()
					: item.title;
			// A status of 0 reads as offline and any other value as online.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}



	/** Replaces the progress dialog with the track info dialog. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Called from the task callbacks. The fields are cleared at once so a new request can
		// start, and the dialog swap is posted to the handler, which was created on the main
		// thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The loading dialog is removed rather than dismissed, so it is rebuilt for
					// the next request; the info dialog is then filled by onPrepareDialog from the
					// fields just set.
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}



	/** Handles service status change. */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service is playing this screen's playlist, so the
		 * controls only follow playback of this list.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.cyrevik.Fares_Abbad.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.cyrevik.Fares_Abbad.extra.STATE");

				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// a missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the now-playing text with the pause button and a zero
					// position, Stopped clears the bar and, unless the placeholder is showing, the
					// title; Playing redraws everything and Paused makes the time blink.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so each row reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.cyrevik.Fares_Abbad.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				if (seekBar != null)
				{
					// The position goes to the seek bar unchanged, so it uses the same unit as
					// getDuration, which set the bar's maximum.
					position = intent.getIntExtra("com.cyrevik.Fares_Abbad.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.cyrevik.Fares_Abbad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.cyrevik.Fares_Abbad.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; while stopped with some other text
				// already shown, the title is blanked instead.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					message = "";
				setTrackTitle(message);
			}
			else if (!"com.cyrevik.Fares_Abbad.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cyrevik.Fares_Abbad.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; TRACK_CHANGED matches none of the branches and is
				// ignored.
				String errorMessage = intent.getStringExtra("com.cyrevik.Fares_Abbad.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}



	/** Receives audio cache service messages. */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// The rows show each track's cache state, so they are drawn again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/** Receives ringtone service messages. */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR".equals(action);
		}
	}

	/** Handles playlist manager status change. */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED replace the playlist while keeping the current modes, NOT_LOADED
			// falls back to expanding, and an expansion error stops the spinner.
			String action = intent.getAction();

			if ("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Keep the saved repeat and shuffle modes.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode =  getRepeatMode();
				Playlist.PlaylistMode shuffleMode =  getShuffleMode();

				Playlist newPlaylist = Audio23501_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Update the repeat and shuffle modes, then notify any audio service using the new playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					// mergePlaylist may hand the new list to the service while keeping its current
					// track; the setPlaylist call below repeats the hand-over when the service was
					// on the old list.
					mergePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back through the manager, so the file holds the
					// modes just applied.
					savePlaylist();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built by expansion, answered later
				// by PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Keep the saved repeat and shuffle modes.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode =  getRepeatMode();
				Playlist.PlaylistMode shuffleMode =  getShuffleMode();

				// Merge expanded playlist.
				Playlist newPlaylist = Audio23501_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Update the repeat and shuffle modes, then notify any audio service using the new playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					mergePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stop the refresh animation.
				stopRefreshAnimation();
			}
			else if (!"com.example.audioapp.Audio23501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.audioapp.Audio23501.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the screen, by stopping the spinner.
				String status = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Hands the new playlist to the audio service, keeping the current track selected. */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Gives the service the new playlist while keeping it on the same track. If the service's
		// list differs from ours field by field but is the same playlist, the service's current
		// item is found in the new list, first by equals and then by URI ignoring case, and that
		// index becomes current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist)
				{
					// A null playlist fails the instanceof test and so counts as different.
					if (current instanceof Playlist)
					{
						if (!EqualsHelper.areEqual(servicePlaylist.type, current.type)
								|| !EqualsHelper.areEqual(servicePlaylist.id, current.id)
								|| !EqualsHelper.areEqual(servicePlaylist.title, current.title)
								|| !EqualsHelper.areEqual(servicePlaylist.folder, current.folder)
								|| !EqualsHelper.areEqual(servicePlaylist.playlistMode, current.playlistMode)
								|| !EqualsHelper.areEqual(servicePlaylist.savedActivityName, current.savedActivityName)
								|| !EqualsHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualsHelper.areEqual(servicePlaylist.sourceKind, current.sourceKind)
								|| !EqualsHelper.areEqual(servicePlaylist.items, current.items)
								|| !EqualsHelper.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))
							same = false;
					}
					else
						same = false;
				}
				if (!same)
				{
					// A different playlist altogether ends the merge, leaving the service's list
					// untouched.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Find the track the service is on in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the item the
					// service reports; a service on index 4 with that same item gives the new list
					// index 4.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							// Fallback match on the URI ignoring case, so "A.MP3" in the new list
							// matches a current item with "a.mp3".
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied into the new list before the hand-over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/** Expands the default playlist. */
	private void expandPlaylist()
	{
		// An empty tentative playlist with the right id and modes becomes the manager's current
		// playlist first; the manager is then asked to fill it from the four resource arrays and
		// save it under the playlist file name.
		Intent intent = new Intent("com.example.audioapp.Audio23501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23501_PlaylistManager.class);

		// Create a tentative new playlist.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = "Audio23501/playlist_231523_62321_23501";
		playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		playlistBuilder.playlistMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.savedActivityName = getClass().getName();

		// Save this as the new current playlist.
		Audio23501_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Expand playlist.
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23501_track_files);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23501_track_titles);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23501_track_descriptions);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23501_track_types);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio23501_playlist.json");
		// Saving after expanding lets a later onRestart reload the file instead of expanding
		// again.
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Animate refresh arrow.
		startRefreshAnimation();
	}

	/** Shows the current playlist in the list view. */
	private void refreshPlaylistView()
	{
		// Attaches the adapter on first use and swaps its playlist on later calls, restarts the
		// cache sync, scrolls to the saved first row and may start playback.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		startCacheSync();

		// Scroll to the last scroll position the user saw.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// listIndex is the first fully visible row saved by savePlaybackState, or 0 when
			// nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}


		// Auto play the requested track, if applicable.
		if (playlist != null && audioService != null)
		{
			// An explicit auto-play track comes before startPlaybackPending. Either plays only
			// when the service is stopped, or paused on another playlist, so a track paused here
			// is not restarted; the auto-play request is used up even when nothing plays.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Start it playing as soon as possible.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else
			{
				if (!startPlaybackPending)
					return;
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Start it playing as soon as possible.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(0);
			}
			startPlaybackPending = false;
		}
	}

	/** Brings the cache state in line with the files, once the playlist and the cache service are both there. */
	private void startCacheSync()
	{
		// Needs both the playlist and the cache service, so it is called from refreshPlaylistView
		// and from the cache connection, and whichever comes last does the work; a task still
		// running is not started twice.
		if (playlist != null && cacheService != null && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			loadTask = new CacheSyncTask();
			// The task reads the playlist, the services and the views through this reference from
			// its background thread.
			loadTask.activity = this;
			loadTask.execute();
		}
	}

	/** Plays the selected track, starting the player if necessary. */
	private void playTrack(int trackIndex)
	{
		// The selection is checked against the adapter's playlist; without an adapter, an item or
		// the service, only the current index changes.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selection = adapter != null
				? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
				: null;

		// Start the player.
		if (selection != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			// resumePosition is set to 0 and auto-resume turned off before the play intent for the
			// chosen index is sent.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio23501.this, audioService.getClass());
			serviceIntent.putExtra("com.cyrevik.Fares_Abbad.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			trackTitleView = null;
			// When the service is not yet bound, binding here lets onServiceConnected refresh the
			// controls; otherwise they are refreshed now, with the title view looked up again.
			if (!serviceBound)
			{
				serviceConnecting = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/** Returns the shared preferences for this activity. */
	private SharedPreferences getAudioPrefs()
	{
		// One fixed preferences name shared across the app, unlike getPreferences, which is
		// private to this activity; the shuffle and repeat modes live here.
		return getSharedPreferences("com.cyrevik.Fares_Abbad.AudioActivity", MODE_PRIVATE);
	}

	/** Returns the current shuffle mode, before we have a playlist. */
	private Playlist.PlaylistMode getShuffleMode()
	{
		SharedPreferences shared = getAudioPrefs();
		// A stored name that is not a PlaylistMode constant makes valueOf throw; with no stored
		// value SEQUENTIAL is used, so the fallbacks below run only when no preferences object is
		// returned.
		Playlist.PlaylistMode mode = shared != null
				? Playlist.PlaylistMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
				: null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/** Returns the current repeat mode, before we have a playlist. */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences shared = getAudioPrefs();
		// Same pattern as getShuffleMode, defaulting to OFF when nothing is stored.
		Playlist.RepeatMode mode = shared != null
				? Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/** Asks the playlist manager to load the saved playlist. */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; this class passes
		// either one day or 0 as the maximum age.
		Intent intent = new Intent("com.example.audioapp.Audio23501.PlaylistManager.action.LOAD", null, this, Audio23501_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio23501_playlist.json");
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Asks the playlist manager to save the playlist. */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.audioapp.Audio23501.PlaylistManager.action.SAVE", null, this, Audio23501_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio23501_playlist.json");
		// The playlist to save travels through the manager's static current-playlist slot, not
		// through the intent.
		Audio23501_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Saves the playback state. */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{

			// When no row is fully visible, NO_POSITION is saved as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The playback state is stored by its enum name, with the current index
						// beside it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}

	}

	/** Updates the repeat button icon indicating the new state of repeat mode. */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// OFF ends with the plain icon in the menu color, ONE_TRACK with the repeat-one icon in
		// the accent color, and ALL_TRACKS with the plain icon in the accent color.
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = menuColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Updates the shuffle button icon indicating the new state of shuffle mode. */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		// SEQUENTIAL ends in the menu color and SHUFFLE in the accent color; SHUFFLE keeps
		// whatever drawable the button already has.
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = menuColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Updates both mode icons from the saved modes. */
	private void updateModeIcons()
	{
		// Both modes come from the app-wide preferences rather than from the playlist.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/** Sets repeat mode. */
	private void setRepeatMode(Playlist.RepeatMode newMode, String announcement)
	{
		// The new mode goes to the service, the playlist and the preferences so all three agree;
		// the announcement is optional and null from the options menu.
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		SharedPreferences shared = getAudioPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}

	/** Sets shuffle mode. */
	private void setShuffleMode(Playlist.PlaylistMode newMode, String announcement)
	{
		// Turning shuffle on reshuffles our playlist and then the service's; the service copies
		// our order when the sizes fit, so both lists play in the same order.
		if (playlist != null)
		{
			playlist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// Use our shuffle order if it fits the service's playlist.
				boolean copied = false;
				// With 12 entries in our order and 12 service items the order is copied; with 10
				// items the service shuffles on its own; an empty service list also takes the
				// copy.
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					// Copied into a new list, so later changes to one order do not reach the
					// other.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences shared = getAudioPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}

	/** Update the play/pause buttons to show the appropriate state. */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing and the service is on this playlist; in every other case
		// play shows.
		boolean isCurrentlyPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null) playButton.setVisibility(isCurrentlyPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isCurrentlyPlaying ? View.VISIBLE : View.GONE);
	}

	/** Determines whether the currently playing service is in fact playing this activity's playlist. */
	private boolean isPlayingThisPlaylist()
	{
		// The single test for whether the service's state belongs to this screen; it is false
		// while unbound or before a playlist exists.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Resets the seek bar and the current time. */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/** Starts blinking the current time. */
	private void startBlinking()
	{
		// Posts the first tick after the timer's interval; the running flag stops a second post
		// while it is set.
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/** Stops blinking the current time and leaves it visible. */
	private void stopBlinking()
	{
		// Stops only once the time view has been looked up, and leaves the view visible so a blink
		// cannot leave it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Returns true if a cached file exists for the path. */
	private boolean localFileExists(String path)
	{
		// The service maps the cached path to a local file path, which is checked on disk; null or
		// empty paths count as missing.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
	}

	/** Returns true if modifying system settings is enabled. */
	private boolean canWriteSettings() {
		boolean canWrite;

		// From API 23 the user must grant writing system settings on the settings screen; earlier
		// versions have no such gate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Needs the WRITE_SETTINGS permission granted by the user.
			canWrite = Settings.System.canWrite(this);
		}
		else
			canWrite = true;

		return canWrite;
	}

	/** Returns true unless the device has no phone radio. */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service counts as having a phone radio; only PHONE_TYPE_NONE returns
		// false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Show an animated "refresh" arrow, or remember to do so once the menu is ready. */
	private void startRefreshAnimation()
	{
		// Before the menu is built refreshItem is null, so the request is remembered for
		// onCreateOptionsMenu; otherwise a ProgressBar replaces the item's icon at once.
		boolean pending = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			pending = false;
		}
		refreshAnimationPending = pending;
	}

	/** Stop the animated "refresh" arrow. */
	private void stopRefreshAnimation()
	{
		// Removing the action view brings the icon back; the pending flag is cleared in every
		// case.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimationPending = false;
	}

	/** Returns true if the text is different from the most recently loaded HTML. */
	private boolean isDifferentHtml(String newHtml)
	{
		// A null argument counts as not different.
		return
				newHtml != null
						&& ! newHtml.equals(lastHtml);
	}

	/** Refresh the playback UI. */
	private void refreshPlaybackUi()
	{
		// Get a reference to the seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// With the service on this playlist the bar is enabled and filled from it; otherwise every
		// control shows the stopped, no-track state.
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// placeholder is, so a newer text from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int maxPosition = audioService.getDuration();
					setTotalTime(maxPosition != -1 ? TimeFormatter.format(maxPosition) : "0:00");
					// The once-a-second progress updater is started only while playing, and it
					// posts itself again while the service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh; only user drags seek, and only while the
				// service plays this playlist, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/** Apply the toolbar colors to the custom controls on this activity. */
	private void applyToolbarColors(int primaryColor)
	{
		// A primaryColor of -1 means using the primary text color of the toolbar theme; when the
		// theme attribute is missing, the accent keeps its earlier value. The menu color is then
		// derived from the accent through the theme's secondary text color.
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = primaryColor;
			}
		}
		else
			accentColor = primaryColor;

		menuColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			menuColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			// Transport buttons, title and time labels use the accent color, while the two mode
			// indicators use the menu color.
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(menuColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}





	/** Holds the toolbar colors for the layout controls. */
	private int accentColor = 0xDFFFFFFF, menuColor = 0xDFFFFFFF;

	/** If set, we should start playing the 0th track as soon as we get the playlist. */
	private boolean startPlaybackPending;

	/** If set, we should start playing the indexed track as soon as we get the playlist. */
	private int pendingAutoPlayTrack = -1;

	/** Holds the next Audio item to use for track info. */
	AudioItem pendingItem;

	/** If set, we're showing track info. */
	boolean showingTrackInfo;

	/** The most recently downloaded HTML, from which we got track info. */
	volatile String lastHtml;

	/** Holds the info task in progress. */
	PendingTask infoTask;

	/** Holds the track info view. */
	private View trackInfoView;

	/** Holds the track info state. */
	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, saved across recreation and reset to 0 whenever
	 * new info is shown.
	 */
	int trackInfoScrollY;

	/** Holds the name and the source of the track whose info is shown. */
	String infoName, infoSource;

	/** Holds the message of the last track info request that failed. */
	String trackErrorMessage;

	/** Clears the track info. */
	static void resetTrackInfo(Audio23501 activity)
	{
		// Empty strings are used rather than null; onPrepareDialog treats both alike and hides
		// every section except the title.
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = "";
		activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
		activity.trackInfoScrollY = 0;
	}

	/** Shows the playback state again. */
	static void updateDisplay(Audio23501 activity)
	{
		// Lets code that holds only an activity reference redraw the playback controls.
		activity.refreshPlaybackUi();
	}

	/** Asks the audio service to stop playing. */
	static void stopPlayback(Audio23501 activity)
	{
		// Sends the service's stop action to AudioService by class; nothing happens while unbound.
		if (activity.audioService != null)
			activity.startService(new Intent(activity.audioService.getStopAction(), null, activity, AudioService.class));
	}

	/** Index of this activity in the class names array. */
	int activityIndex = -1;

	/** Holds the current playlist. */
	private Playlist playlist;

	/** Holds the audio list view. */
	protected RecyclerView recyclerView;

	/** Holds the audio service. */
	private AudioService audioService;

	/** Holds the audio cache service. */
	private AudioCacheService cacheService;

	/** Holds the status text views. */
	private TextView trackTitleView, currentTimeView, totalTimeView;

	/** Holds the seek bar view. */
	private SeekBar seekBar;

	/** Holds the play and pause buttons.  */
	private ImageButton playButton, pauseButton;

	/** Set to true if we're bound to the audio service. */
	private boolean serviceBound = false;

	/** Set to true while we're binding to the audio service. */
	private boolean serviceConnecting = false;

	/** If true, tracks can be set as ringtone. */
	private boolean ringtoneEnabled = true;

	/** If true, tracks can be set as notification sound. */
	private boolean notificationEnabled = true;

	/** If true, tracks can be set as alarm sound. */
	private boolean alarmEnabled = true;

	/** If true, let user share a track via Intent.ACTION_SEND. */
	private boolean shareEnabled = true;

	/** If true, show the share menu item. */
	private boolean shareMenuVisible = true;

	/** Set if the playlist is expanded by the playlist manager. */
	private boolean playlistExpandable;

	/** Holds the list layout manager. */
	protected LinearLayoutManager layoutManager;

	/** Holds the refresh action item. */
	private MenuItem refreshItem;

	/** Set if the refresh animation should start once the menu is ready. */
	private boolean refreshAnimationPending;

	/** Set if the refresh action is shown. */
	private boolean needRefreshAction;

	/** Context menu group for track info. */
	private final static int AUDIO_INFO_GROUP = 6;

	/** Context menu group for setting the ringtone. */
	private final static int TONE_1_GROUP = 1;

	/** Context menu group for setting the notification sound. */
	private final static int TONE_2_GROUP = 2;

	/** Context menu group for setting the alarm sound. */
	private final static int TONE_3_GROUP = 3;

	/** Context menu group for sharing. */
	private final static int SHARE_GROUP = 4;

	/** Context menu group for downloading and then playing a track. */
	private final static int CACHE_PLAY_GROUP = 11;

	/** Context menu group for downloading a track. */
	private final static int CACHE_DOWNLOAD_GROUP = 12;

	/** Context menu group for cancelling a download. */
	private final static int CACHE_CANCEL_GROUP = 13;

	/** Context menu groups for playing a track. */
	private final static int PLAY_GROUP = 14;
	private final static int PLAY_CACHED_GROUP = 15;

	/** Context menu group for pausing the track. */
	private final static int PAUSE_GROUP = 16;

	/** Context menu group for stopping the track. */
	private final static int STOP_GROUP = 17;

	/** Context menu group for rewinding the track. */
	private final static int RESET_GROUP = 18;

	/** Context menu group for deleting a downloaded track. */
	private final static int CACHE_DELETE_GROUP = 19;

	/** Holds an Android system Toast. */
	private Toast toast = null;

	/** Connects to the audio service. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName com, IBinder binder) {
			// The cast to LocalBinder requires the service to run in this process and hand out its
			// local binder.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before the playlists are reconciled below, and playTrack
			// refreshes them again if playback starts.
			refreshPlaybackUi();

			// If the track is paused, show it blinking.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}



			// Hand our playlist to the service, or take the service's one if it's the same.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this playlist, its instance is
				// adopted so both share the current index and state; if it has none, it receives
				// ours; a service on another playlist is left alone.
				if (serviceList != null && serviceList.size() != 0)
				{
					// Refresh our list, if it's the one in the service.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// Change the service's playlist to our playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Then start playing.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}


			}

			// Get repeat and shuffle modes from app settings (they are app-wide).
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName com) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}

	};



	/** Connects to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName com, IBinder binder) {
			// Same local-binder cast as for the audio service.
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;

			// Load the shared cache, saving any other one that is loaded.
			AudioCacheService serviceInstance = cacheService;
			// Makes the shared cache file current: a different cache already loaded is saved and
			// dropped first, an empty current name is prepared without that step, and a missing
			// map is prepared from scratch.
			String cacheFile = "audio_cache.dat";
			if (cacheFile.length() > 0)
			{
				if (serviceInstance.cacheMap != null)
				{
					if (!cacheFile.equals(serviceInstance.currentFilename))
					{
						if (serviceInstance.currentFilename == null || serviceInstance.currentFilename.length() <= 0)
						{
							serviceInstance.prepareCache(cacheFile, true);
						}
						else
						{
							serviceInstance.saveCache(serviceInstance.currentFilename);
							AudioCacheService.putCacheMap(serviceInstance.currentFilename, null);
							serviceInstance.prepareCache(cacheFile, false);
						}
					}
				}
				else
				{
					serviceInstance.prepareCache(cacheFile, false);
				}
			}

			// Merge this activity's cache file into the shared one.
			String activityCacheFile = "Audio23501_cache.dat";
			// This screen's own cache file is merged into the shared one and deleted, unless the
			// service reports it as not found or it is already the current file.
			if (activityCacheFile.length() > 0
					&& !AudioCacheService.isNotFound(serviceInstance, activityCacheFile)
					&& !activityCacheFile.equals(serviceInstance.currentFilename))
			{
				Intent mergeIntent = new Intent(serviceInstance, AudioCacheLoader.class);
				mergeIntent.putExtra("com.example.audioapp.extra.FILENAME", activityCacheFile);
				mergeIntent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
				serviceInstance.startService(mergeIntent);
			}
			// The cache service is the second prerequisite for the sync, so the sync is tried here
			// as well.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName com) {
			cacheBound = false;
			// serviceHolder is cleared along with the flag, while cacheService keeps its
			// reference.
			serviceHolder = null;
		}
	};



	/** Holds the cache service helper. */
	private CacheServiceHolder serviceHolder;

	/** Set to true if we're bound to the audio cache service. */
	private boolean cacheBound;

	/** Holds the cache sync task. */
	private CacheSyncTask loadTask;

	/** Receives ringtone service messages. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receives audio service messages. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receives playlist manager messages. */
	private PlaylistManagerReceiver playlistReceiver;

	/** Receives audio cache service messages. */
	private AudioCacheServiceReceiver cacheReceiver;

	/** Holds the local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** The type of media player we use. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Handler for posting to the UI thread. */
	private final Handler handler = new Handler();

	/** Runs at intervals to update the play progress bar. */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Stops when unbound or after onStop cleared seekBar; otherwise it posts itself every
			// second for as long as the service is playing.
			if (audioService == null || seekBar == null) return;
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/** If true, the current time is shown on the next blink. */
	private boolean blinkVisible = false;

	/** Blinks the current time while the track is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Toggles the time label between visible and invisible on each tick; stopBlinking leaves
		// it visible.
		@Override public final void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/** The display rotation when the activity was created. */
	private int rotation = -1;



	/** Brings the cache state of the playlist items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reaches the playlist, the services and the list
		 * through it.
		 */
		Audio23501 activity;

		/**
		 * Runs off the main thread and compares each item's cache record with the files on storage
		 * and with the player, returning whether any record changed; the loops stop early once the
		 * task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Read-only mounted storage still counts as available for checking existing files.
				String externalStorageState = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean canDownload = ConnectivityUtils.isConnected();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is used so no row matches as
					// current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String uri = item.uri;
						// URIs are compared after normalizing and ignoring case, so "A.MP3" and
						// "a.mp3" name the same track.
						boolean isCurrentItem = currentItem != null && item.uri != null && currentItem.uri != null
								&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								// A downloaded record whose file is gone, or whose storage is
								// unmounted, loses its downloaded flag.
								if (!(storageAvailable && activity.localFileExists(cacheItem.localPath)))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// A DOWNLOADED status without the flag is settled either way: the
								// flag is set when the file exists, and the status drops to NONE
								// when it does not.
								if (storageAvailable && activity.localFileExists(cacheItem.localPath))
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								changed = true;
							}
							CacheItem.Status status = cacheItem.status;
							// Queued items are downloaded again when a connection exists; PLAYING
							// or STREAMING marks left on rows that are not playing now become
							// STOPPED.
							if (canDownload && status == CacheItem.Status.QUEUED)
							{
								if (item.isCacheable() && !item.trackType.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem))
							{
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current row then gets the live state: STREAMING or PLAYING while
						// playing, PAUSED while paused, and no change when stopped.
						if (playingThisPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming()
										? CacheItem.Status.STREAMING
										: CacheItem.Status.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
							}
							else
								continue;
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are reconciled, and play
					// states are left alone.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								if (storageAvailable && activity.localFileExists(cacheItem.localPath))
									continue;
								activity.cacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (storageAvailable && activity.localFileExists(cacheItem.localPath))
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
