/*
 * Holds the tracks and the current index, and picks the next or previous track from either plain
 * index order or a stored shuffle order, under the repeat mode. Three nested helpers make
 * playlists: PlaylistBuilder from in-memory arrays, PlaylistExpander from arrays whose playlist
 * entries it replaces with fetched M3U tracks, and PlaylistLoader, which reads and writes the JSON
 * form that toJson and the JSON constructor share.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its shuffle order and its shuffle and repeat modes.
 */
public class Playlist
{
	public enum PlaylistType
	{
		AUTOMATIC
	}

	public enum PlaylistMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the current track played to its end. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	public String id, title, author, description, savedActivityName;
	/** The asset folder of the playlist: asset tracks are opened as folder + "/" + uri. */
	public String folder;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	/**
	 * The index the list was made to start at; it is saved as is and, when valid, becomes the
	 * first current item.
	 */
	public int startIndex;
	/** Set when the list was made in shuffle mode; an expanded list keeps it. */
	public boolean shuffle;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistBuilder.BuilderSourceKind sourceKind = PlaylistBuilder.BuilderSourceKind.NONE;
	public List<AudioItem> items;
	/** The item indexes in the order shuffle mode plays them. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The index of the current item, or -1 for none. */
	private int currentIndex;

	private Playlist(String id, String title, List<AudioItem> items, int startIndex, PlaylistMode mode)
	{
		this.id = id;
		this.title = title;
		// The folder is the id's text before its first slash: "music/jazz" gives "music", while
		// "jazz" or "/jazz" give an empty folder.
		int slash = id != null ? id.indexOf('/') : -1;
		folder = slash > 0 ? id.substring(0, slash) : "";
		this.items = items;
		this.startIndex = startIndex;
		// An out-of-range start, including any start on an empty list, leaves no current item.
		currentIndex = isValidIndex(startIndex) ? startIndex : -1;
		playlistMode = mode;
		shuffle = mode == PlaylistMode.SHUFFLE;
		// Shuffling after currentIndex is set puts the starting track first in the order.
		if (shuffle)
			shuffle();
	}

	/** Makes the playlist that a loader has read from its file. */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// Chaining with SEQUENTIAL avoids a fresh shuffle, since the saved order and index are
		// copied below. The item list is the read playlist's own list, not a copy, and load must
		// have succeeded so loader.playlist is set.
		this(loader.playlist.id, loader.playlist.title, loader.playlist.items, loader.playlist.startIndex, PlaylistMode.SEQUENTIAL);
		Playlist read = loader.playlist;
		type = read.type;
		author = read.author;
		description = read.description;
		shuffle = read.shuffle;
		playlistMode = read.playlistMode;
		repeatMode = read.repeatMode;
		savedActivityName = read.savedActivityName;
		sourceKind = read.sourceKind;
		shuffleOrder = read.shuffleOrder;
		currentIndex = read.currentIndex;
	}

	/** Reads a playlist as toJson writes it. */
	private Playlist(JSONObject json) throws JSONException
	{
		// The items list is still empty when the chained constructor runs, so currentIndex stays
		// -1 until the saved value is assigned at the end.
		this(json.optString("id", null), json.optString("title", null), new ArrayList<AudioItem>(), json.getInt("startIndex"), PlaylistMode.SEQUENTIAL);
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject item = array.getJSONObject(i);
			// An unknown type name makes valueOf throw IllegalArgumentException, which load turns
			// into an IOException along with any JSONException.
			AudioItem audioItem = new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")),
					item.getString("uri"), item.getString("title"), item.getString("description"));
			audioItem.artist = item.getString("artist");
			audioItem.album = item.getString("album");
			audioItem.year = item.getString("year");
			items.add(audioItem);
		}
		array = json.getJSONArray("shuffleOrder");
		for (int i = 0; i < array.length(); i++)
			shuffleOrder.add(array.getInt(i));
		type = PlaylistType.valueOf(json.getString("type"));
		author = json.optString("author", null);
		description = json.optString("description", null);
		shuffle = json.getBoolean("shuffle");
		playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		savedActivityName = json.optString("savedActivityName", null);
		sourceKind = PlaylistBuilder.BuilderSourceKind.valueOf(json.getString("sourceKind"));
		currentIndex = json.getInt("currentIndex");
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
			array.put(new JSONObject().put("type", item.trackType.name()).put("uri", item.uri)
					.put("title", item.title).put("description", item.description)
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
		// Enums are stored by name so the JSON constructor can read them back with valueOf;
		// PlaylistLoader.write adds the timestamp.
		return new JSONObject().put("id", id).put("title", title).put("type", type.name())
				.put("author", author).put("description", description).put("startIndex", startIndex)
				.put("shuffle", shuffle).put("playlistMode", playlistMode.name())
				.put("repeatMode", repeatMode.name()).put("savedActivityName", savedActivityName)
				.put("sourceKind", sourceKind.name()).put("currentIndex", currentIndex)
				.put("shuffleOrder", new JSONArray(shuffleOrder)).put("items", array);
	}

	/** Returns true if the app's track types array holds an entry that the expander expands. */
	public static boolean isExpandable(Context context)
	{
		for (String type : context.getResources().getStringArray(R.array.Audio23501_track_types))
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST)
				return true;
		return false;
	}

	/** Checks the state shared by all playlists before two are compared; a playlist keeps none. */
	public static void validate()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** Returns the item at the index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Returns the URI of the item at the index, or null when there is none. */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** Makes the item at the index current; an index out of range changes nothing. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** Returns the item indexes in playing order: the shuffle order in shuffle mode. */
	private List<Integer> playingOrder()
	{
		if (playlistMode == PlaylistMode.SHUFFLE)
		{
			// A missing order, or one whose size differs from the items as after the items change,
			// is rebuilt before use.
			if (shuffleOrder == null || shuffleOrder.size() != items.size())
				shuffle();
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in playing order. When a track completes, repeating one track keeps
	 * it current and the end of the order stops playback unless all tracks repeat; a manual move
	 * goes round from the end. Returns false when there is no track to play.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		boolean completed = reason == AdvanceReason.COMPLETED;
		// Holding one track applies only on completion; a manual next still moves on.
		if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playingOrder();
		// A current index absent from the order, such as -1, gives indexOf -1 and so position 0,
		// the first track in order. With order [2, 0, 1] and current 0, position is 2 and track 1
		// comes next.
		int position = order.indexOf(currentIndex) + 1;
		if (position == order.size())
		{
			// At the end of order [2, 0, 1] from track 1, a completion with repeat OFF stops and
			// leaves track 1 current; anything else goes back to track 2.
			if (completed && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in playing order, going round from the start. */
	public void previous()
	{
		if (items.isEmpty())
			return;
		List<Integer> order = playingOrder();
		// From the first track, or from -1 which indexOf also cannot find, position falls below 0
		// and wraps to the last track: sequential with three items, 0 goes to 2.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
	}

	/** Makes a new random playing order that starts with the current track. */
	public void shuffle()
	{
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes remove drop the value currentIndex; remove(int) would drop the
			// element at that position instead.
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	/** Returns true if the other list is the same playlist, which its id tells. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && EqualsHelper.areEqual(id, other.id);
	}



	/** Builds a playlist from the app's track arrays. */
	public static class PlaylistBuilder
	{
		/** Where the tracks of a playlist come from. */
		public enum BuilderSourceKind
		{
			NONE, RESOURCES
		}

		public String playlistId;
		public BuilderSourceKind sourceKind = BuilderSourceKind.NONE;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String savedActivityName;
		private final List<AudioItem> items = new ArrayList<>();

		/** The context is not needed: the tracks come through setTracks. */
		public PlaylistBuilder(Context context)
		{
		}

		/** Sets the tracks from the parallel arrays; the types are as TrackType.fromString reads them. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items.clear();
			// files sets the count; the other arrays must be at least as long, or an
			// ArrayIndexOutOfBoundsException stops the loop.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(AudioItem.TrackType.fromString(types[i]), files[i], titles[i], descriptions[i]));
		}

		public Playlist build()
		{
			// The items are copied, so a later setTracks does not change a built playlist; the
			// start is always index 0, the title null, and SHUFFLE mode shuffles here.
			Playlist playlist = new Playlist(playlistId, null, new ArrayList<>(items), 0, playlistMode);
			playlist.type = playlistType;
			playlist.repeatMode = repeatMode;
			playlist.savedActivityName = savedActivityName;
			playlist.sourceKind = sourceKind;
			return playlist;
		}
	}



	/** Reads a playlist from its JSON file, or writes one to it. */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/** Written by the playlist manager on the main thread to cancel. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		/** The playlist to write, or the one read. */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/** Reads the app's private file; a file that is not a playlist fails with an IOException. */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.LOADING;
			try
			{
				// The buffer takes the file's current length, and readFully fills all of it or
				// throws EOFException, which is an IOException.
				byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
				try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
				{
					in.readFully(data);
				}
				// A cancel during the read returns early, keeping the CANCELLED state and leaving
				// playlist as it was.
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				// JSON and enum errors are wrapped so callers handle a single IOException, with
				// the state FAILED either way.
				throw new IOException(e);
			}
			// A cancel arriving during parsing keeps the state CANCELLED, though playlist has
			// already been replaced.
			if (!isCancelled())
				state = LoaderState.DONE;
		}

		/** Writes the playlist with the time of writing. */
		public void write(DataOutputStream out) throws IOException
		{
			// The same time is kept in the field and written into the JSON, where load reads it
			// back into timestamp.
			timestamp = System.currentTimeMillis();
			try
			{
				// The caller owns and closes the stream; this writes one UTF-8 JSON document and
				// needs the playlist given to the constructor.
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}



	/**
	 * Builds a playlist from the app's track arrays in which each playlist entry is replaced by
	 * the tracks its M3U file lists, fetched over HTTP.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public boolean shuffle;
		public String author, description;
		public int startIndex;
		private final String id, title;
		private Playlist playlist;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		/** Moves to the end state unless cancelled meanwhile. */
		private synchronized void finish(ExpanderState end)
		{
			// finish and cancel share the object's lock, so a cancel is never replaced by a later
			// RUNNING, DONE or FAILED.
			if (!isCancelled())
				state = end;
		}

		/** Expands the arrays; a list that cannot be fetched fails the whole expansion. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// If cancel came first, the state stays CANCELLED and the loop below does not start.
			finish(ExpanderState.RUNNING);
			List<AudioItem> items = new ArrayList<>();
			try
			{
				// The loop stops at a cancel, yet the playlist is still built below; build returns
				// null for it because the state cannot reach DONE.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
					// Each playlist entry is replaced by all tracks of its list, so indexes shift:
					// for arrays [a, a list of 3, b], b becomes item 4.
					if (type == AudioItem.TrackType.PLAYLIST)
						items.addAll(readList(files[i], descriptions[i]));
					else
						items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				finish(ExpanderState.FAILED);
				return this;
			}
			// startIndex counts in the expanded list, not in the input arrays.
			playlist = new Playlist(id, title, items, startIndex, shuffle ? PlaylistMode.SHUFFLE : PlaylistMode.SEQUENTIAL);
			playlist.author = author;
			playlist.description = description;
			playlist.sourceKind = PlaylistBuilder.BuilderSourceKind.RESOURCES;
			finish(ExpanderState.DONE);
			return this;
		}

		/** Returns the expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist build()
		{
			return state == ExpanderState.DONE ? playlist : null;
		}

		/** Reads an M3U list: each entry, resolved against the list's URL, titled by its #EXTINF line. */
		private static List<AudioItem> readList(String address, String description) throws IOException
		{
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			List<AudioItem> items = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
			{
				String title = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					line = line.trim();
					// "#EXTINF:123,Artist - Song" gives the title "Artist - Song"; with no comma,
					// indexOf is -1 and the whole line is kept.
					if (line.startsWith("#EXTINF:"))
						title = line.substring(line.indexOf(',') + 1);
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						items.add(new AudioItem(AudioItem.TrackType.REMOTE, new URL(base, line).toString(), title != null ? title : line, description));
						// Resetting the title makes an #EXTINF apply only to the entry right after
						// it.
						title = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return items;
		}
	}
}
