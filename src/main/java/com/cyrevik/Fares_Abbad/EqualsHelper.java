/*
 * Two nulls are equal, a null first argument matches only null, otherwise a.equals(b) decides.
 */
package com.cyrevik.Fares_Abbad;

/** Compares objects that may be null. */
public final class EqualsHelper
{
	private EqualsHelper()
	{
	}

	/** Returns true if both are null or the first equals the second. */
	public static boolean areEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
