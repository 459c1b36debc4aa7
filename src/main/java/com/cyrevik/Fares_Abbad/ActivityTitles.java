/*
 * Turns a screen index into that screen's title: it builds a resource name from the
 * activity_000_classes entry, looks the string up by name at run time, and falls back to the app's
 * name.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;

/** Looks up the titles of the app's screens. */
final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * Returns the title of the screen at the index of the activity_000_classes array: its
	 * string "<class name>_activity_title", or the app's name for an index out of the array.
	 */
	static String getTitle(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// getIdentifier gives 0 when no string of that name exists, and an index outside the array
		// also gives 0. Either way the next line uses app_name.
		int resId = index >= 0 && index < classNames.length
				? context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName())
				: 0;
		return context.getString(resId != 0 ? resId : R.string.app_name);
	}
}
