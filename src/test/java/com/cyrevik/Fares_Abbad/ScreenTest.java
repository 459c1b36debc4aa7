/*
 * Exercises Audio23501 as a user would, launched from its launcher intent with AudioService and
 * AudioCacheService bound and a StandInServer answering on port 8765 from stubs/media. setUp makes
 * every media source report 90 s and runs AsyncTasks inline, so one runStarted after an action
 * leaves the screen settled. Helpers scroll rows into view, open their context menus with
 * ContextMenuBuilder and pick entries by title. Tests that restart the app destroy the controller
 * and launch again. They call startServices first only when they need new service instances.
 */
package com.cyrevik.Fares_Abbad;

import static com.cyrevik.Fares_Abbad.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/** Audio23501 as a user runs it: launched by its launcher intent, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private static final String REMOTE = "http://localhost:8765/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Serves the media that REMOTE URIs point at; some tests stop it early to make fetches fail.
	 */
	private StandInServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio23501> controller;
	private Audio23501 screen;

	@Before public void setUp() throws Exception
	{
		// Uses the same port as REMOTE, so the playlist's remote tracks and more.m3u resolve to
		// this server.
		server = new StandInServer(8765, new File("stubs/media"), "radio.wav", 32);
		startServices();
		// Every source reports 90000 ms, which the screen shows as "1:30".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// AsyncTasks run on the calling thread as soon as they are executed, with no background
		// pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After public void tearDown()
	{
		server.stop();
	}

	/** Starts the app's process afresh: no statics left, new services. */
	private void startServices()
	{
		reset();
		// The instances are kept so tests can check service state after driving the screen.
		audio = bind(AudioService.class);
		cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	private void launch(Intent intent) throws Exception
	{
		// setup() runs create, start, resume and visible. runStarted follows, as it does after
		// every click and menu choice here.
		controller = Robolectric.buildActivity(Audio23501.class, intent).setup();
		screen = controller.get();
		runStarted();
	}

	private Intent launcher()
	{
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		runStarted();
	}

	private View row(int index)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out. The scroll
		// plus 50 ms of looper time lays the row out first.
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** What the row shows of its track's cache state. */
	private String cacheState(int index)
	{
		return ((TextView) row(index).findViewById(R.id.item_cache_state)).getText().toString();
	}

	/** Long-presses the row and picks the context menu entry with the title; false if there is none. */
	private boolean pick(int index, int titleId)
	{
		// The row's context-menu listener fills the menu. Titles are compared with the resolved
		// string, and the first match is handed to onContextItemSelected, whose result is
		// returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(screen.getString(titleId)))
				return screen.onContextItemSelected(menu.getItem(i));
		return false;
	}

	/** Picks the entry and runs what it started. */
	private boolean choose(int index, int titleId) throws Exception
	{
		boolean found = pick(index, titleId);
		runStarted();
		return found;
	}

	@Test public void opensWithTitleTracksAndControls() throws Exception
	{
		launch(launcher());
		assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Row 5 reads "Remote Five" because launch has already expanded more.m3u from the server.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Remote Five", Audio23501_PlaylistManager.getCurrentPlaylist().getItem(5).title);
		// Before anything plays, row 0 is marked as the current track and the title reads "No
		// track".
		assertEquals("Current track", ((TextView) row(0).findViewById(R.id.item_state)).getText());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test public void rowsAndControlsDriveThePlayer() throws Exception
	{
		launch(launcher());
		row(1).performClick();
		runStarted();
		assertTrue(audio.isPlaying());
		assertEquals("Tone Two", text(R.id.track_title));
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.item_state)).getText());
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// After 500 ms paused, the current-time view is INVISIBLE; resuming makes it VISIBLE
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// NEXT from index 1 reaches Remote Three at index 2, and PREV returns to Tone Two.
		click(R.id.next);
		assertEquals("Remote Three", audio.getNowPlayingText());
		click(R.id.prev);
		assertEquals("Tone Two", audio.getNowPlayingText());
		shadowOf(screen).clickMenuItem(R.id.stop);
		runStarted();
		assertTrue(audio.isStopped());
		// After a stop the title is empty, unlike "No track" at launch.
		assertEquals("", text(R.id.track_title));
	}

	@Test public void modesFromButtonsAndMenuAreKeptAcrossStarts() throws Exception
	{
		launch(launcher());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Destroying and relaunching without startServices keeps the services. The shuffle and
		// ALL_TRACKS settings come back on the new screen's playlist.
		controller.pause().stop().destroy();
		launch(launcher());
		Playlist playlist = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
		assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// shuffle_mode_off changes the same playlist object the adapter holds.
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.playlistMode);
	}

	@Test public void sharesWhatPlaysAndAutoPlaysTheAskedTrack() throws Exception
	{
		// The AutoPlayTrack extra starts index 3 on launch.
		launch(launcher().putExtra("AutoPlayTrack", 3));
		assertEquals("Remote Four", audio.getNowPlayingText());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote Four", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Sharing from a row uses that row's title (Remote Three), not what is playing.
		assertTrue(choose(2, R.string.audio_context_menu_share));
		assertEquals("Listening to Remote Three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void showsTrackInfoAndTheStationFigures() throws Exception
	{
		launch(launcher());
		// Index 4 is the radio station. Its figures, such as the bit rate, come from the server's
		// stream, and the artist line is hidden.
		assertTrue(choose(4, R.string.audio_context_menu_track_info));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Normalises the platform line separator so the expected text can use "\n".
		assertEquals("Stand-in Radio\n\nradio", ((TextView) info.findViewById(R.id.title_text)).getText().toString().replace(System.getProperty("line.separator"), "\n"));
		assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Bit rate: 64 kbps"));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** Presses a button of the confirmation dialog. */
	private void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the button's click handler, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app change system settings, or not, as the user decides on the settings screen. */
	private void allowWriteSettings(boolean allowed)
	{
		// The shadow AppOpsManager answers with this mode for the app's uid and package.
		// MODE_ERRORED refuses the write-settings permission.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test public void setsASoundAfterTheSettingsAndStoragePermissions() throws Exception
	{
		// Setting a sound needs external storage, so it is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		launch(launcher());
		assertTrue(choose(0, R.string.audio_context_menu_ringtone));
		// Confirming the dialog while writing settings is refused opens the system screen for a
		// result.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		// Granting the op and then returning RESULT_OK moves on to the storage permission request.
		// Granting that stores the ringtone.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		runStarted();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test public void refusesSoundsItCannotSet() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no phone, ringtone is not offered. choose is false when the entry is absent or its
		// handler declines.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		launch(launcher());
		assertFalse(choose(0, R.string.audio_context_menu_ringtone));
		assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// A denied storage permission starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		// Discards the pending settings request, so the assertNull at the end only sees new ones.
		shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(choose(4, R.string.audio_context_menu_notification_sound));
		// A live stream is refused with a toast before any permission is asked.
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		allowWriteSettings(false);
		assertTrue(choose(1, R.string.audio_context_menu_alarm_sound));
		// Declining the confirmation dialog opens no settings screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test public void refreshExpandsAndTheNextStartLoadsTheSavedList() throws Exception
	{
		launch(launcher());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// While the refresh runs, its menu item shows a ProgressBar; it is cleared once the
		// started work has run.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		runStarted();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio23501_PlaylistManager.getStatus(app));
		controller.pause().stop().destroy();
		// Stopping the server first means the relaunch cannot fetch the M3U again.
		server.stop();
		launch(launcher());
		assertEquals("Remote Five", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(5).title);
	}

	@Test public void keepsItsStateAcrossRecreation() throws Exception
	{
		launch(launcher());
		row(1).performClick();
		runStarted();
		assertTrue(choose(0, R.string.audio_context_menu_track_info));
		// recreate destroys and rebuilds the activity, so the screen field must be refreshed.
		// Playback and the open track-info dialog for row 0 survive.
		controller.recreate();
		screen = controller.get();
		runStarted();
		assertEquals("Tone Two", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone One", screen.trackInfoTitle);
	}

	@Test public void runsWithoutPlaylistOrAudioService() throws Exception
	{
		// Without the server there is no playlist, so the adapter stays null. With START
		// unbindable, play starts no service.
		server.stop();
		shadowOf(app).declareActionUnbindable("com.cyrevik.Fares_Abbad.audio.action.START");
		launch(launcher());
		assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
		click(R.id.next);
		assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
		click(R.id.play);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing playing, share falls back to "Listening to Audio".
		assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void downloadsAndDeletesATrackFromItsRow() throws Exception
	{
		launch(launcher());
		// The radio row offers no download. Row 2 has nothing cached yet, so it offers no delete.
		assertFalse(choose(4, R.string.audio_context_menu_download));
		assertFalse(choose(2, R.string.audio_context_menu_delete_cached));
		assertTrue(choose(2, R.string.audio_context_menu_download));
		assertEquals("Downloaded", cacheState(2));
		File copy = new File(cache.getFilePath(REMOTE + "three.wav"));
		// The copy's length is that of the file the server sends.
		assertEquals(16044, copy.length());
		controller.pause().stop().destroy();
		// New services, as in a new process, and the row still reads Downloaded, so the cache
		// state is kept on disk.
		startServices();
		launch(launcher());
		assertEquals("Downloaded", cacheState(2));
		assertTrue(choose(2, R.string.audio_context_menu_delete_cached));
		assertFalse(copy.exists());
		// After the delete, the file is gone, the label is empty and the row offers download
		// again.
		assertEquals("", cacheState(2));
		assertTrue(choose(2, R.string.audio_context_menu_download));
	}

	@Test public void downloadsAndPlaysTheCopy() throws Exception
	{
		launch(launcher());
		// The downloaded copy is played, so the service is not streaming.
		assertTrue(choose(3, R.string.audio_context_menu_download_and_play));
		assertEquals("Remote Four", audio.getNowPlayingText());
		assertFalse(audio.isStreaming());
		assertTrue(choose(3, R.string.audio_context_menu_play_cached));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user-initiated change to 30000 seeks to 30 s, shown as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		runStarted();
		assertEquals(30000, audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		// reset returns the display to "0:00" and the position to under a second.
		assertTrue(choose(3, R.string.audio_context_menu_reset));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(audio.getCurrentPosition() < 1000);
	}

	@Test public void cancelsAQueuedDownload() throws Exception
	{
		launch(launcher());
		// pick, not choose, so the download and cancel intents stay queued without running.
		assertTrue(pick(3, R.string.audio_context_menu_download));
		assertTrue(pick(3, R.string.audio_context_menu_cancel_download));
		Intent download = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		// Pausing the downloader's service looper keeps the first start from being handled before
		// the cancel is also delivered.
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).pause();
		// The download is delivered with start id 1, then the queued cancel with start id 2.
		downloader.startCommand(0, 1).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		finish(downloader);
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(REMOTE + "four.wav").status);
		// After the cancel, the item is CANCELLED and download is offered again.
		assertTrue(choose(3, R.string.audio_context_menu_download));
	}

	@Test public void mergesTheScreensCacheFileOnTheNextStart() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File copy = new File(app.getFilesDir(), "three.wav");
		assertTrue(copy.createNewFile());
		// Builds a cache map that marks three.wav as cached at a local file. AudioCacheSaver
		// writes it under Audio23501_cache.dat.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(REMOTE + "three.wav", copy.getPath());
		old.setFlag(REMOTE + "three.wav", true);
		AudioCacheService.putCacheMap("Audio23501_cache.dat", old);
		Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "Audio23501_cache.dat");
		finish(Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1));
		// Clears the in-memory map, so the next start can learn the entry only from the file.
		AudioCacheService.putCacheMap("Audio23501_cache.dat", null);
		launch(launcher());
		assertTrue(choose(2, R.string.audio_context_menu_delete_cached));
		// The merged entry lets delete remove the copy, and the screen's cache file is gone once
		// merged.
		assertFalse(copy.exists());
		assertFalse(app.getFileStreamPath("Audio23501_cache.dat").exists());
	}

	@Test public void downloadsWithoutTheBoundCacheServiceAndReportsFailures() throws Exception
	{
		// The screen cannot bind AudioCacheService, so downloads must work without that binding.
		// The test still holds the instance from startServices and prepares its cache directly.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		launch(launcher());
		cache.prepareCache("audio_cache.dat", false);
		assertTrue(choose(2, R.string.audio_context_menu_download));
		assertTrue(cache.getItem(REMOTE + "three.wav").downloaded);
		// With the server stopped, row 3's download fails and the row shows it.
		server.stop();
		assertTrue(choose(3, R.string.audio_context_menu_download));
		assertEquals("Download failed", cacheState(3));
	}
}
