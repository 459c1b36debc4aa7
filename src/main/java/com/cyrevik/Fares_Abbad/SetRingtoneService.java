/*
 * Handles one request per intent on the IntentService worker thread, taking the item, its asset
 * folder and the ringtone type from extras. The type picks both the public folder and the
 * media-store flag column. A new audio entry is inserted and the track's bytes are streamed into
 * it. The sound becomes the default for that type only after the whole copy has finished. Every
 * failure, an unknown type among them, is caught and ends as the ERROR broadcast, so one broadcast
 * goes out per intent.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist's folder, or a remote file) through the media store
 * into the public Ringtones, Notifications or Alarms folder and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.AUDIO_FOLDER");
		// -1 when the extra is absent; no case matches it, so it falls to the default branch and
		// ends as ERROR.
		int soundType = intent.getIntExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_TYPE", -1);
		Intent result = new Intent();
		// A receiver's filter must list the default category for this intent to match it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			String directory, column;
			switch (soundType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					column = MediaStore.Audio.AudioColumns.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
			// The media store places the file in the public folder of its type.
			ContentValues values = new ContentValues();
			// Named after the last URI segment: "music/bell.mp3" becomes "bell.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(column, true);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null)
				throw new IOException("The media store did not take " + item.uri);
			// Assets are read under the folder when one is given: folder "tones" and uri
			// "bell.mp3" open "tones/bell.mp3". A null or empty folder opens the uri alone.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			try
			{
				OutputStream out = getContentResolver().openOutputStream(sound);
				try
				{
					byte[] buffer = new byte[8192];
					// Copies in 8192-byte blocks until read returns no more bytes.
					for (int count; (count = in.read(buffer)) > 0; )
						out.write(buffer, 0, count);
				}
				finally
				{
					// The output is closed before the input, and each close runs even if the copy
					// throws.
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, soundType, sound);
			result.setAction("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_SET");
			result.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.RINGTONE_TYPE", soundType);
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR");
			result.putExtra("com.cyrevik.Fares_Abbad.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
