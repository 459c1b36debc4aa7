/*
 * Drives AudioService and Audio23501_PlaylistManager directly, with no activity in between. setUp
 * tells ShadowMediaPlayer which sources exist and how long they play, and which one throws. It
 * also records every broadcast from both components in order, creates the service, and takes its
 * instance out of the binder. Tests send commands through the ServiceController or call
 * onHandleIntent, then idle the main looper so posted work and local broadcasts run. They assert
 * on service and playlist state and on the recorded broadcast extras. Expansion tests stand up a
 * local HttpServer on port 8765 to answer the M3U request.
 */
package com.cyrevik.Fares_Abbad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.cyrevik.Fares_Abbad.Playlist.AdvanceReason;
import com.cyrevik.Fares_Abbad.Playlist.PlaylistMode;
import com.cyrevik.Fares_Abbad.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * The manager's action and extra prefixes differ from the app package. They must match the
	 * manager's strings exactly, or the filter and extras silently miss. REMOTE must point at the
	 * same port that serve() binds.
	 */
	private static final String AUDIO = "com.cyrevik.Fares_Abbad.", MANAGER = "com.example.audioapp.Audio23501.PlaylistManager.",
			EXTRA = "com.example.audioapp.PlaylistManager.extra.", FILE = "Audio23501_playlist.json", REMOTE = "http://localhost:8765/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main looper and read by sent(action, extra). It keeps every
	 * matching broadcast for the whole test.
	 */
	private final List<Intent> sent = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private HttpServer server;

	@Before public void setUp() throws IOException
	{
		AppTestSupport.reset();
		// ShadowMediaPlayer keys a file-descriptor source by this transform. Keying on the start
		// offset alone lets the asset descriptors the service opens match the ones registered
		// below. Two assets with the same offset would share one entry.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] {"one.wav", "two.wav"})
			try (AssetFileDescriptor fd = app.getAssets().openFd("Audio23501/" + name))
			{
				// MediaInfo(1000, 0) means a duration of 1000 ms and no preparation delay. That is
				// why the tests see getDuration() of 1000 and tracks completing after 1000 ms of
				// simulated time.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		// Remote sources are keyed by their URI string. more.m3u is registered as playable media
		// too, so moving back onto the last track can start it.
		for (String name : new String[] {"four.wav", "more.m3u"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE + name), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Setting this source throws. That drives the "Cannot play Remote Three" error and the
		// stopped state in the navigation test.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE + "three.wav"), new IOException("gone"));
		IntentFilter filter = new IntentFilter();
		// Both families have an ERROR action, and sent() matches by suffix, so it collects both. A
		// broadcast without the asked extra adds "null" to the list.
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(AUDIO + "broadcast." + action);
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + action);
		// Adding the default category lets broadcasts that carry it still match. Broadcasts with
		// no categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so sent only
		// fills after idle().
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent)
			{
				sent.add(intent);
			}
		}, filter);
		// Only create runs here; each test then delivers its own start commands.
		controller = Robolectric.buildService(AudioService.class).create();
		Intent start = new Intent(AUDIO + "audio.action.START", null, app, AudioService.class);
		// Binding with the START action returns a LocalBinder, and the instance taken from it lets
		// tests call the service's methods alongside the intents.
		service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceReference.get();
	}

	@After public void tearDown()
	{
		// stop(0) closes the HttpServer at once and frees port 8765 for the next test's serve().
		controller.destroy();
		if (server != null)
			server.stop(0);
	}

	/** The playlist as Audio23501.onCreate builds it from the track arrays. */
	private Playlist appPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "Audio23501/playlist_231523_62321_23501";
		builder.sourceKind = Playlist.PlaylistBuilder.BuilderSourceKind.RESOURCES;
		// The four arrays are parallel, one entry per track in the same order. The tests expect
		// six tracks from them.
		builder.setTracks(app.getResources().getStringArray(R.array.Audio23501_track_files),
				app.getResources().getStringArray(R.array.Audio23501_track_titles),
				app.getResources().getStringArray(R.array.Audio23501_track_descriptions),
				app.getResources().getStringArray(R.array.Audio23501_track_types));
		return builder.build();
	}

	private Intent audioIntent(String action, int index)
	{
		// Commands that do not pick a track pass -1 as the index.
		return new Intent(AUDIO + "audio.action." + action, null, app, AudioService.class).putExtra(AUDIO + "extra.TRACK_INDEX", index);
	}

	private void command(String action, int index)
	{
		// Delivers the intent with flags 0 and start id 1, then idles so the command's posted work
		// and broadcasts finish before the test asserts.
		controller.withIntent(audioIntent(action, index)).startCommand(0, 1);
		idle();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Returns the extra of the broadcasts sent with the action, in order. */
	private String sent(String action, String extra)
	{
		// A broadcast with no extras adds null. The list's toString, such as "[Preparing,
		// Playing]", is compared with literal strings in the tests.
		List<Object> values = new ArrayList<>();
		for (Intent intent : sent)
			if (intent.getAction().endsWith("." + action))
				values.add(intent.getExtras() != null ? intent.getExtras().get(extra) : null);
		return values.toString();
	}

	private Audio23501_PlaylistManager runManager(Intent intent)
	{
		// Calls onHandleIntent on the test thread rather than through onStartCommand, so the work
		// is finished before idle() delivers its broadcasts.
		Audio23501_PlaylistManager manager = Robolectric.buildService(Audio23501_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		idle();
		return manager;
	}

	private Intent managerIntent(String action)
	{
		// Every manager intent names the same file, so SAVE and a later LOAD meet on disk.
		return new Intent(MANAGER + "action." + action, null, app, Audio23501_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	/** The expand request as Audio23501.expandPlaylist makes it, after its tentative playlist. */
	private Intent expandIntent()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "Audio23501/playlist_231523_62321_23501";
		// The tentative playlist has an id but no tracks. After a failed or cancelled expansion
		// the current playlist is still this empty one, with size 0.
		Audio23501_PlaylistManager.setCurrentPlaylist(builder.build());
		return managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23501_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23501_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23501_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23501_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Serves the stand-in server's M3U list, or nothing (404) when the body is null. */
	private void serve(String body) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		if (body != null)
			server.createContext("/more.m3u", exchange -> {
				// The length sent is the string's char count, so the bodies served here are
				// ASCII-only.
				exchange.sendResponseHeaders(200, body.length());
				exchange.getResponseBody().write(body.getBytes());
				exchange.close();
			});
		server.start();
	}

	@Test public void buildsThePlaylistFromTheTrackArrays()
	{
		Playlist playlist = appPlaylist();
		// Index 2 is Remote Three, 4 the radio station, and 5 the PLAYLIST entry that points at
		// more.m3u.
		assertEquals(6, playlist.size());
		assertEquals("Audio23501", playlist.folder);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Tone One", playlist.getCurrentItem().title);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals(REMOTE + "three.wav", playlist.getItemUri(2));
		assertTrue(playlist.getItem(4).isRadioStation());
		assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(5).trackType);
		assertTrue(Playlist.isExpandable(app));
	}

	@Test public void playsPausesResumesSeeksAndStops()
	{
		service.setPlaylist(appPlaylist());
		command("PLAY", 1);
		assertTrue(service.isPlaying());
		assertEquals("Tone Two", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		// Plays 300 ms of simulated time. Pausing and then sending PLAY for the same index resumes
		// at 300 instead of restarting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		command("PAUSE", -1);
		command("PLAY", 1);
		assertEquals(300, service.getCurrentPosition());
		// seekTo completes through the looper, so the idle is needed before reading the position.
		service.seekTo(500);
		idle();
		assertEquals(500, service.getCurrentPosition());
		command("STOP", -1);
		// A stopped service reports -1 as its position.
		assertEquals(-1, service.getCurrentPosition());
		// Resuming broadcasts Playing again but not Preparing or the now-playing text.
		// TRACK_CHANGED fires once for the single track started.
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", sent("STATE_CHANGED", AUDIO + "extra.STATE"));
		assertEquals("[Tone Two]", sent("NOW_PLAYING_TEXT_CHANGED", AUDIO + "extra.NOW_PLAYING_TEXT"));
		assertEquals("[500]", sent("POSITION_CHANGED", AUDIO + "extra.SEEK_POSITION"));
		assertEquals(1, sent.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());
	}

	@Test public void movesToPreviousAndNextAndReportsTracksThatCannotPlay()
	{
		service.setPlaylist(appPlaylist());
		command("PLAY", 0);
		// NEXT from 0 goes to 1 and PREV returns to 0. A second PREV wraps to the last entry,
		// index 5, because manual moves wrap.
		command("NEXT", -1);
		assertEquals("Tone Two", service.getCurrentItem().title);
		command("PREV", -1);
		assertEquals("Tone One", service.getCurrentItem().title);
		command("PREV", -1);
		assertEquals(REMOTE + "more.m3u", service.getCurrentItem().uri);
		command("PLAY", 2);
		assertTrue(service.isStopped());
		assertEquals("[Cannot play Remote Three]", sent("ERROR", AUDIO + "extra.ERROR_MESSAGE"));
		// Index 3 is remote, so the service streams it; the asset at index 0 below is not
		// streamed.
		command("PLAY", 3);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// Calls onStartCommand directly with no idle, so the seek to 200 is issued before the
		// looper runs. The pause then keeps position 200.
		service.onStartCommand(audioIntent("PLAY", 0), 0, 1);
		service.seekTo(200);
		command("PAUSE", -1);
		assertTrue(service.isPaused());
		assertEquals(200, service.getCurrentPosition());
		assertFalse(service.isStreaming());
	}

	@Test public void advancesAsRepeatAndShuffleSay()
	{
		Playlist playlist = appPlaylist();
		service.setPlaylist(playlist);
		command("PLAY", 0);
		// With ONE_TRACK, the 1000 ms track completes and restarts at index 0. With OFF, the next
		// completion moves on to Tone Two.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Tone Two", service.getCurrentItem().title);

		playlist.setCurrentIndex(5);
		// At the last index, a completion with repeat OFF ends the list and returns false, while a
		// manual next wraps to 0. ONE_TRACK does not hold a manual next (0 to 1). ALL_TRACKS wraps
		// on completion, 5 to 0.
		assertFalse(playlist.next(AdvanceReason.COMPLETED));
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(5);
		assertTrue(playlist.next(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.playlistMode = PlaylistMode.SHUFFLE;
		playlist.repeatMode = RepeatMode.OFF;
		playlist.setCurrentIndex(3);
		// Shuffling from index 3 puts 3 first in shuffleOrder. Completions then walk that order
		// through all six tracks until next returns false.
		playlist.shuffle();
		List<Integer> played = new ArrayList<>();
		do
			played.add(playlist.getCurrentIndex());
		while (playlist.next(AdvanceReason.COMPLETED));
		assertEquals(playlist.shuffleOrder, played);
		assertEquals(Integer.valueOf(3), played.get(0));
		assertEquals(6, new java.util.HashSet<>(played).size());
		// The loop leaves the current index at played.get(5), so previous steps back to
		// played.get(4).
		playlist.previous();
		assertEquals(played.get(4), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test public void expandsSavesAndBroadcasts() throws IOException
	{
		// The M3U holds one entry with a relative path. It resolves against REMOTE to five.wav.
		serve("#EXTM3U\n#EXTINF:2,Remote Five\nfive.wav\n");
		runManager(expandIntent());
		assertEquals("[Audio23501/playlist_231523_62321_23501]", sent("PLAYLIST_EXPANDED", EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio23501_PlaylistManager.getCurrentPlaylist();
		// The PLAYLIST entry at 5 is replaced by the list's one track, so the size stays 6. The
		// service receives the same instance, and SAVE_AFTER_EXPANDING leads to the SAVED status
		// and a file on disk.
		assertEquals(6, expanded.size());
		assertEquals("Remote Five", expanded.getItem(5).title);
		assertEquals(REMOTE + "five.wav", expanded.getItemUri(5));
		assertSame(expanded, service.getPlaylist());
		assertEquals(PlaylistStatus.SAVED, Audio23501_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test public void savesAndLoadsThePlaylistForAWaitingPlay()
	{
		Playlist playlist = appPlaylist();
		playlist.setCurrentIndex(3);
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.playlistMode = PlaylistMode.SHUFFLE;
		playlist.shuffle();
		Audio23501_PlaylistManager.setCurrentPlaylist(playlist);
		runManager(managerIntent("SAVE"));
		assertEquals("[" + FILE + "]", sent("PLAYLIST_SAVED", EXTRA + "FILENAME"));

		// This service has no playlist yet. The PLAY intent carries the playlist id and a
		// PendingIntent to LOAD it, and the service starts that load, as the next started service
		// shows.
		Intent play = audioIntent("PLAY", 0).putExtra(AUDIO + "extra.PLAYLIST_ID", playlist.id).putExtra(AUDIO + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, Audio23501_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(MANAGER + "action.LOAD", load.getAction());
		// Running the load hands the loaded copy to the service, which then plays index 0, Tone
		// One.
		runManager(load);
		assertEquals("[" + playlist.id + "]", sent("PLAYLIST_LOADED", EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio23501_PlaylistManager.getCurrentPlaylist();
		// The load builds a new object that is equal in items, shuffle order and both modes.
		assertNotSame(playlist, loaded);
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(PlaylistMode.SHUFFLE, loaded.playlistMode);
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals("Tone One", service.getNowPlayingText());
	}

	@Test public void loadRejectsMissingStaleAndBrokenFiles() throws Exception
	{
		// There is no file yet, so this first load reports NOT_FOUND.
		runManager(managerIntent("LOAD"));
		Playlist playlist = appPlaylist();
		playlist.setCurrentIndex(4);
		Audio23501_PlaylistManager.setCurrentPlaylist(playlist);
		runManager(managerIntent("SAVE"));
		// A successful load restores the saved index (4) and sends no PLAYLIST_NOT_LOADED, so the
		// final list holds three failures.
		runManager(managerIntent("LOAD"));
		assertEquals(4, Audio23501_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
		String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()));
		// Two days in milliseconds before now. Writing this timestamp makes the next load report
		// STALE.
		long old = System.currentTimeMillis() - 2 * 86400000L;
		// The regex needs the saved JSON to write "timestamp":digits with no spaces. Otherwise
		// nothing is replaced and that load would succeed.
		write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old));
		runManager(managerIntent("LOAD"));
		// A JSON array is not a saved playlist, so loading it reports ERROR_LOADING.
		write("[]");
		runManager(managerIntent("LOAD"));
		assertEquals("[NOT_FOUND, STALE, ERROR_LOADING]", sent("PLAYLIST_NOT_LOADED", EXTRA + "STATUS"));
	}

	private void write(String text) throws IOException
	{
		// Overwrites the saved playlist file with the given text.
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE)))
		{
			out.write(text.getBytes());
		}
	}

	@Test public void expansionErrorAndCancelKeepTheCurrentPlaylist() throws Exception
	{
		// The server has no context, so the M3U request gets a 404. Expansion reports
		// ERROR_EXPANDING and leaves the empty tentative playlist current.
		serve(null);
		runManager(expandIntent());
		assertEquals(0, Audio23501_PlaylistManager.getCurrentPlaylist().size());

		// asked signals that the request reached the server. cancelled holds the handler until the
		// test has sent CANCEL, so the cancel arrives while the fetch is in flight.
		CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		server.createContext("/more.m3u", exchange -> {
			asked.countDown();
			try
			{
				cancelled.await();
			}
			catch (InterruptedException e)
			{
				// HttpHandler.handle may only throw IOException, so the interrupt is wrapped in
				// one.
				throw new IOException(e);
			}
			// The exchange is closed without sending response headers, so the client's request
			// fails after the cancel.
			exchange.close();
		});
		Intent intent = expandIntent();
		Audio23501_PlaylistManager manager = Robolectric.buildService(Audio23501_PlaylistManager.class, intent).create().get();
		// onHandleIntent runs on its own thread so that the test thread stays free to deliver
		// CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(intent));
		worker.start();
		asked.await();
		manager.onStartCommand(managerIntent("CANCEL"), 0, 2);
		cancelled.countDown();
		// Joining first ensures the worker's broadcasts are posted before idle() delivers them.
		worker.join();
		idle();
		assertEquals("[ERROR_EXPANDING, CANCELLED_EXPANDING]", sent("ERROR", EXTRA + "STATUS"));
		assertEquals(0, Audio23501_PlaylistManager.getCurrentPlaylist().size());

		Intent early = expandIntent();
		Audio23501_PlaylistManager cancelledFirst = Robolectric.buildService(Audio23501_PlaylistManager.class, early).create().get();
		// CANCEL is delivered before the work starts, and the expansion still ends
		// CANCELLED_EXPANDING. That status is also what getStatus reports afterwards.
		cancelledFirst.onStartCommand(managerIntent("CANCEL"), 0, 1);
		cancelledFirst.onHandleIntent(early);
		idle();
		assertEquals("[ERROR_EXPANDING, CANCELLED_EXPANDING, CANCELLED_EXPANDING]", sent("ERROR", EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio23501_PlaylistManager.getStatus(app));
	}
}
