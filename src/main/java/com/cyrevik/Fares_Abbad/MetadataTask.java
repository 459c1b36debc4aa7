/*
 * Fetches the station page for the stream URI passed to execute, parses its single comma-separated
 * line into a ShoutcastInfo in the background, and hands the result with the task's item to the
 * callbacks on the main thread. Every failure yields ShoutcastInfo.none() rather than an
 * exception.
 */
package com.cyrevik.Fares_Abbad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page that a Shoutcast server serves beside a live stream (/7.html): one line of
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the song
 * title. A station that cannot be read gives ShoutcastInfo.none().
 */
public class MetadataTask extends PendingTask<String>
{
	/** Told the station's figures, or an error with its code. */
	interface TrackListener
	{
		void onStatus(ShoutcastInfo status);

		void onError(String message, int code);
	}

	private final MetadataTaskCallbacks callbacks;

	public MetadataTask(MetadataTaskCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	@Override protected ShoutcastInfo doInBackground(String... uris)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) > 0; )
					page.write(buffer, 0, count);
				// The title is last and may hold commas, so the line is split into seven at most.
				String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
				// Fewer than seven fields, or a non-numeric one among the first six, throws a
				// runtime exception that the catch below turns into none().
				return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return ShoutcastInfo.none();
		}
	}

	@Override protected void onPostExecute(ShoutcastInfo info)
	{
		// item is the PendingTask field, reported as it stands when the task finishes.
		callbacks.metadataTaskComplete(this, item, info);
	}
}
