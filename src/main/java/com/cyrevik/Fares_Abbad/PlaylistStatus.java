/*
 * Names the stages of loading, saving and expanding a playlist, together with the outcome and
 * cancellation of each.
 */
package com.cyrevik.Fares_Abbad;

/** The state of the playlist manager's last job, as it stores and broadcasts it. */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
