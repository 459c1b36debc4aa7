/*
 * Counts up from 1 for the whole process; the atomic increment keeps codes distinct across
 * threads.
 */
package com.cyrevik.Fares_Abbad;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from every one handed out before. */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	static int next()
	{
		return last.incrementAndGet();
	}
}
