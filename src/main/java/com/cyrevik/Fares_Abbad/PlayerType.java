package com.cyrevik.Fares_Abbad;

/** The kinds of media player the audio service can use. */
public enum PlayerType
{
	/** The android.media.MediaPlayer, which plays files and streams alike. */
	STREAM
}
