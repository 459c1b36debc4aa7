/*
 * Immutable holder for the listener counters, bitrate and current song title of one status
 * reading; none() returns one shared all-zero instance with an empty title.
 */
package com.cyrevik.Fares_Abbad;

/** The figures of a Shoutcast station's status line. */
public class ShoutcastInfo
{
	private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** 1 while the station has a source, 0 when it is offline. */
	public final int status;
	public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String songTitle;

	/**
	 * The arguments come in a different order from the fields: current listeners, status, peak,
	 * max, unique, bitrate, title.
	 */
	public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** Returns the one instance that stands for no station data. */
	public static ShoutcastInfo none()
	{
		return NONE;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
