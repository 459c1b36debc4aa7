/*
 * Gives the base info task's retriever a network source by passing the URI with an empty header
 * map.
 */
package com.cyrevik.Fares_Abbad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track, given its URI. */
public class RemoteInfoTask extends AudioInfoTask<String>
{
	public RemoteInfoTask(AudioInfoTaskCallbacks callbacks)
	{
		super(callbacks);
	}

	@Override void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
