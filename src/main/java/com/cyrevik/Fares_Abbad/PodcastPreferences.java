/*
 * Holds static settings lookups only; the private constructor keeps it from being instantiated.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;

/** The app's playback settings. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** Returns the player to use; the app has only the stream player. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
