/*
 * Reads a file's tags with MediaMetadataRetriever in doInBackground. A subclass only says how to
 * point the retriever at its kind of file. doInBackground fills the shared TrackTags, and
 * onPostExecute copies them onto the item and tells the callbacks. The background result is always
 * ShoutcastInfo.none().
 */
package com.cyrevik.Fares_Abbad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The part the asset and remote info tasks share: the file's own tags fill in the item's artist,
 * album and year (and its title when it has none), on the main thread, before the item is reported.
 */
abstract class AudioInfoTask<Params> extends PendingTask<Params>
{
	/** Told the tags of a file. */
	interface InfoCallback
	{
		void onInfo(TrackTags tags);
	}

	/** The tags of a file; null where it has none. */
	static final class TrackTags
	{
		String title, artist, album, year;
	}

	private final AudioInfoTaskCallbacks callbacks;
	/**
	 * Filled in doInBackground and read in onPostExecute; fields the file lacks stay null.
	 */
	private final TrackTags tags = new TrackTags();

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
			// Only the first parameter is read; any others are ignored.
			setDataSource(retriever, files[0]);
			// extractMetadata returns null for a tag the file lacks, so that field stays null.
			tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		catch (IOException | RuntimeException e)
		{
			// A file the retriever can't reach or read has no tags to add.
		}
		finally
		{
			// The retriever is released even when reading failed, which frees its native
			// resources.
			try { retriever.release(); } catch (IOException e) { }
		}
		return ShoutcastInfo.none();
	}

	@Override protected void onPostExecute(ShoutcastInfo info)
	{
		// A title the item already has wins, and the file's title is used only when the item has
		// none. Artist, album and year from the file replace the item's values whenever present.
		if (item.title.length() == 0 && tags.title != null) item.title = tags.title;
		if (tags.artist != null) item.artist = tags.artist;
		if (tags.album != null) item.album = tags.album;
		if (tags.year != null) item.year = tags.year;
		callbacks.audioTaskComplete(this, item, info);
	}
}
