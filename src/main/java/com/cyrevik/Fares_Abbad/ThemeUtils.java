/*
 * Static helpers that resolve attributes against a context's theme and wrap a context in another
 * style. Colour reads fall back to a given value when the theme lacks the attribute.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colors and styles from a context's theme. */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** Returns the color a theme attribute holds, or 0. */
	static int getColorAttribute(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/** Returns the resource a theme attribute points at, or 0 if the theme has none. */
	static int getThemeAttributeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int getPrimaryTextColor(Context context)
	{
		// Falls back to 0 when the theme defines no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** Returns the theme's secondary text color, or the fallback if it has none. */
	static int getSecondaryTextColor(Context context, int fallback)
	{
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** Returns the context with the style laid over its theme. */
	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		// Reads the single attribute at index 0 of a one-entry array.
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return array.getColor(0, fallback);
		}
		finally
		{
			// A TypedArray must be recycled after use; finally does this even if getColor throws.
			array.recycle();
		}
	}
}
