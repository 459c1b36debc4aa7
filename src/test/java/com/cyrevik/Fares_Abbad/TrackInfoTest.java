/*
 * Runs the app's track info tasks and its ringtone service under Robolectric, against a
 * StandInServer on a free local port. Each task callback appends its item and info to the shared
 * reports list, and the tests read the first entry. The AsyncTask executor is overridden so that
 * background work finishes inside execute. Idling the main looper then delivers the results.
 * setSound drives the service the same way and captures its first local broadcast.
 */
package com.cyrevik.Fares_Abbad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The track info tasks and the ringtone service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private StandInServer server;
	private String base;
	/**
	 * Each pair is item, info in callback order; a test whose task never reports fails on get(0)
	 * rather than on an assertion.
	 */
	private final List<Object[]> reports = new ArrayList<>();
	private final MetadataTaskCallbacks metadataCallbacks = (task, item, info) -> reports.add(new Object[] {item, info});
	private final AudioInfoTaskCallbacks audioCallbacks = (task, item, info) -> reports.add(new Object[] {item, info});

	@Before public void setUp() throws Exception
	{
		AppTestSupport.reset();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		// The listener limit of 32 is what the first test expects back as maxListeners.
		server = new StandInServer(0, new File("stubs/media"), "radio.wav", 32);
		base = "http://127.0.0.1:" + server.getPort() + "/";
		// Background work runs at once on the test thread; results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After public void tearDown()
	{
		server.stop();
	}

	/**
	 * The item must be set before execute, since the callback hands it back and tests check it
	 * with assertSame. The cast of param follows the task's class: an asset descriptor, or else a
	 * URI string.
	 */
	private void run(PendingTask task, AudioItem item, Object param)
	{
		task.item = item;
		if (task instanceof AssetInfoTask) ((AssetInfoTask) task).execute((AssetFileDescriptor) param);
		else if (task instanceof MetadataTask) ((MetadataTask) task).execute((String) param);
		else ((RemoteInfoTask) task).execute((String) param);
		// Without this idle, results posted to the main looper never run and reports stays empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void metadataTaskReadsTheStationStatusForTheDialogsItem()
	{
		AudioItem radio = new AudioItem(AudioItem.TrackType.LIVE_STREAM, base + "live", "Radio", "");
		run(new MetadataTask(metadataCallbacks), radio, radio.uri);
		assertSame(radio, reports.get(0)[0]);
		ShoutcastInfo info = (ShoutcastInfo) reports.get(0)[1];
		// The expected values trace from the server's status line. Status 1 means radio.wav
		// exists. The 32 comes from the constructor. Bitrate is byte rate * 8 / 1000, so 64 needs
		// a byte rate of 8000. The title is "radio.wav" with its extension stripped.
		assertEquals(1, info.status);
		assertEquals(32, info.maxListeners);
		assertEquals(64, info.bitrate);
		assertEquals("radio", info.getSongTitle());
	}

	@Test public void metadataTaskGivesNoneWhenTheStationIsDown()
	{
		// With the server stopped first, the request cannot connect, and the task must report the
		// shared none() instance itself.
		server.stop();
		AudioItem radio = new AudioItem(AudioItem.TrackType.LIVE_STREAM, base + "live", "Radio", "");
		run(new MetadataTask(metadataCallbacks), radio, radio.uri);
		assertSame(ShoutcastInfo.none(), reports.get(0)[1]);
	}

	@Test public void assetInfoTaskAddsTheFilesTags() throws Exception
	{
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio23501/one.wav");
		// The shadow retriever keys its metadata by descriptor, start offset and length. The tag
		// is found only if the task passes these same three values to setDataSource.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, "one.wav", "Tone One", "");
		run(new AssetInfoTask(audioCallbacks), item, file);
		assertSame(item, reports.get(0)[0]);
		assertEquals("Tone Maker", item.artist);
		// Asset tracks carry no station data, so the report holds none() beside the updated item.
		assertSame(ShoutcastInfo.none(), reports.get(0)[1]);
	}

	@Test public void remoteInfoTaskStillReportsAFileItCannotRead()
	{
		AudioItem item = new AudioItem(AudioItem.TrackType.REMOTE, base + "three.wav", "Remote Three", "");
		// The key is the URI with an empty header map. The retriever throws only if the task uses
		// that form of setDataSource, and the item must still be reported with its artist left at
		// "".
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()), new IllegalArgumentException());
		run(new RemoteInfoTask(audioCallbacks), item, item.uri);
		assertSame(item, reports.get(0)[0]);
		assertEquals("", item.artist);
	}

	@Test public void cancelledTaskReportsNothing()
	{
		AudioItem item = new AudioItem(AudioItem.TrackType.REMOTE, base + "three.wav", "Remote Three", "");
		RemoteInfoTask task = new RemoteInfoTask(audioCallbacks);
		task.item = item;
		// With the synchronous executor, the background work has already finished here. Only the
		// result delivery is still queued.
		task.execute(item.uri);
		// AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so no callback
		// should fire once the looper is idled.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reports.isEmpty());
	}

	/**
	 * The receiver is registered before the service runs, so both success and error broadcasts are
	 * captured. get(0) throws if the service sent neither.
	 */
	private Intent setSound(AudioItem item, int soundType)
	{
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR");
		// Every category on an intent must appear in the filter, so this lets broadcasts that
		// carry the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { received.add(intent); }
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_FOLDER", "Audio23501");
		intent.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_TYPE", soundType);
		// Calling onHandleIntent directly runs the work on the test thread instead of waiting on a
		// started service.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received.get(0);
	}

	@Test public void ringtoneServiceCopiesAnAssetAndMakesItTheDefault() throws Exception
	{
		Intent result = setSound(new AudioItem(AudioItem.TrackType.ASSET, "one.wav", "Tone One", ""), RingtoneManager.TYPE_RINGTONE);
		// The service's error message is the assertion message, so a failure shows why the
		// ringtone was not set.
		assertEquals(result.getStringExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR_MESSAGE"), "com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET", result.getAction());
		Application app = RuntimeEnvironment.getApplication();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream in = app.getContentResolver().openInputStream(sound))
		{
			// Reading back all 16044 bytes through the new default URI checks that the whole asset
			// was copied, not just that a URI was stored.
			assertEquals(16044, in.readAllBytes().length);
		}
	}

	@Test public void ringtoneServiceFetchesARemoteFileAsTheAlarm()
	{
		Intent result = setSound(new AudioItem(AudioItem.TrackType.REMOTE, base + "four.wav", "Remote Four", ""), RingtoneManager.TYPE_ALARM);
		assertEquals("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET", result.getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
		// Only the requested type's default may change; the ringtone default stays unset after an
		// alarm is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
	}

	@Test public void ringtoneServiceReportsMissingAssetsAndUnknownTypes()
	{
		Intent missing = setSound(new AudioItem(AudioItem.TrackType.ASSET, "gone.wav", "Gone", ""), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR", missing.getAction());
		// 99 matches no RingtoneManager type, and the error text must name the value it rejected.
		Intent unknown = setSound(new AudioItem(AudioItem.TrackType.ASSET, "one.wav", "Tone One", ""), 99);
		assertTrue(unknown.getStringExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR_MESSAGE").contains("99"));
	}
}
