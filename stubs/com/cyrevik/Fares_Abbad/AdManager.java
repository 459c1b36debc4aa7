/*
 * Static calls only; the private constructor blocks instances.
 */
package com.cyrevik.Fares_Abbad;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screen run. */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would show a banner in the layout; the stand-in leaves the layout empty. */
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
	}

	/** Would refresh the ads when the screen comes back; the stand-in has none. */
	public static void onActivityRestart()
	{
	}
}
