/*
 * A plain mutable record whose public fields callers read and set directly; empty() gives the
 * starting state of not downloaded, status NONE, an empty path and progress 0.
 */
package com.cyrevik.Fares_Abbad;

/** One entry of the audio cache: its file, whether that file is downloaded, its status and progress. */
public class CacheItem {

    /** The cache states and the play states a playlist row shows. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded = false;
    public Status status = Status.NONE;
    /** The absolute path of the cached file, empty while none was given. */
    public String localPath = "";
    public int progress = 0;

    /** A new entry: not downloaded, status NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
