/*
 * Each tick runs the action, then posts itself again 500 ms later on the main looper, so once
 * posted it keeps repeating until removed from the handler.
 */
package com.cyrevik.Fares_Abbad;

import android.os.Handler;
import android.os.Looper;

/** Runs an action again and again at an interval on the main thread, once its tick is posted. */
final class BlinkTimer
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500L;
	final Runnable tick;
	boolean running;

	BlinkTimer(final Runnable action)
	{
		tick = new Runnable() {
			@Override public void run()
			{
				action.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
