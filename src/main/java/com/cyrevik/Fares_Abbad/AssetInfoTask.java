/*
 * Supplies the asset step of the tag-reading task. AudioInfoTask calls setDataSource with an
 * AssetFileDescriptor, and this class points the retriever at that descriptor's slice of bytes.
 */
package com.cyrevik.Fares_Abbad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, given its file descriptor. */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(AudioInfoTaskCallbacks callbacks)
	{
		super(callbacks);
	}

	@Override void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException
	{
		// The retriever keeps its own copy of the descriptor, so ours is closed at once.
		try
		{
			// The start offset and length limit reading to the asset's own bytes, since an asset
			// descriptor can point into a larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		finally
		{
			file.close();
		}
	}
}
