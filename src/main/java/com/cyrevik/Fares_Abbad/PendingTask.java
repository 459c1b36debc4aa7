package com.cyrevik.Fares_Abbad;

import android.os.AsyncTask;

/** A track info task: it runs in the background and reports the item its dialog was opened for. */
public abstract class PendingTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
	/** The item the task reports. */
	AudioItem item;
}
