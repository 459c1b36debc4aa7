/*
 * Describes one playable entry and carries it between components as a Parcelable. Every text field
 * is kept non-null, and null arguments become empty strings. isSameTrack compares type and a
 * trimmed URI without trailing slashes, while equals compares every field exactly. The track type
 * decides whether the entry comes from assets, can be cached, or counts as a radio station.
 */
package com.cyrevik.Fares_Abbad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file, a live stream, or a
 * playlist file that the expander turns into tracks.
 */
public class AudioItem implements Parcelable
{
	/** The kinds of track that the track types array names. */
	public enum TrackType
	{
		ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/** Reads a type as the track types array writes it: asset, remote, stream or playlist. */
		public static TrackType fromString(String name)
		{
			if ("asset".equalsIgnoreCase(name)) return ASSET;
			if ("stream".equalsIgnoreCase(name)) return LIVE_STREAM;
			if ("playlist".equalsIgnoreCase(name)) return PLAYLIST;
			// Any other string, null included, becomes REMOTE. Matching ignores case, so "Stream"
			// gives LIVE_STREAM and "http" gives REMOTE.
			return REMOTE;
		}
	}

	public String title = "", artist = "", album = "", year = "", uri = "", description = "";
	public TrackType trackType = TrackType.REMOTE;

	public AudioItem(TrackType trackType, String uri, String title, String description)
	{
		this.trackType = trackType;
		// null becomes "", so the string calls in normalizeUri, equals and hashCode never meet
		// null through these fields.
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
	}

	/** Returns an item with no track in it. */
	public static AudioItem empty()
	{
		return new AudioItem(TrackType.REMOTE, "", "", "");
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	public boolean isRadioStation()
	{
		return trackType.isLiveStream();
	}

	/** Only remote files can be downloaded into the cache. */
	public boolean isCacheable()
	{
		return trackType == TrackType.REMOTE && uri.length() > 0;
	}

	/** Returns the URI without surrounding blanks and trailing slashes. */
	public static String normalizeUri(String uri)
	{
		String result = uri != null ? uri.trim() : "";
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/** Returns true if both items play the same source. */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.trackType == b.trackType
				&& normalizeUri(a.uri).equals(normalizeUri(b.uri));
	}

	@Override public boolean equals(Object other)
	{
		if (this == other) return true;
		if (!(other instanceof AudioItem)) return false;
		AudioItem item = (AudioItem) other;
		return trackType == item.trackType && uri.equals(item.uri) && title.equals(item.title)
				&& artist.equals(item.artist) && album.equals(item.album) && year.equals(item.year)
				&& description.equals(item.description);
	}

	@Override public int hashCode()
	{
		// Uses only uri and title, which equals also compares, so equal items always hash alike.
		return uri.hashCode() * 31 + title.hashCode();
	}

	@Override public int describeContents()
	{
		return 0;
	}

	@Override public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match createFromParcel's reads: type, uri, title, description, then
		// artist, album and year.
		out.writeString(trackType.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the three readString calls return uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
