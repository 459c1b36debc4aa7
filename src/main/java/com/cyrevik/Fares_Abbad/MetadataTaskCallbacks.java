/*
 * Receives, on the main thread, a finished MetadataTask with its item and figures.
 */
package com.cyrevik.Fares_Abbad;

/** Told when a MetadataTask has read a live stream's station figures. */
public interface MetadataTaskCallbacks
{
	void metadataTaskComplete(PendingTask task, AudioItem item, ShoutcastInfo shoutcastInfo);
}
