package com.cyrevik.Fares_Abbad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The part the asset and remote info tasks share: the file's own tags fill in the item's artist,
 * album and year (and its title when it has none), on the main thread, before the item is reported.
 */
abstract class AudioInfoTask<Params> extends PendingTask<Params>
{
	private final AudioInfoTaskCallbacks callbacks;
	private String title, artist, album, year;

	AudioInfoTask(AudioInfoTaskCallbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	/** Points the retriever at the file. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params file) throws IOException;

	@SafeVarargs
	@Override protected final ShoutcastInfo doInBackground(Params... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, files[0]);
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		catch (IOException | RuntimeException e)
		{
			// A file the retriever can't reach or read has no tags to add.
		}
		finally
		{
			try { retriever.release(); } catch (IOException e) { }
		}
		return ShoutcastInfo.none();
	}

	@Override protected void onPostExecute(ShoutcastInfo info)
	{
		if (item.title.length() == 0 && title != null) item.title = title;
		if (artist != null) item.artist = artist;
		if (album != null) item.album = album;
		if (year != null) item.year = year;
		callbacks.audioTaskComplete(this, item, info);
	}
}
