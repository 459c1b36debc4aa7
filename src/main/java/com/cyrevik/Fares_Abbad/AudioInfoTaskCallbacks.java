/*
 * Single callback that gets the finished task, the item it updated and the stream info it
 * produced.
 */
package com.cyrevik.Fares_Abbad;

/** Told when an AssetInfoTask or a RemoteInfoTask has read a file's own tags. */
public interface AudioInfoTaskCallbacks
{
	void audioTaskComplete(PendingTask task, AudioItem item, ShoutcastInfo shoutcastInfo);
}
