package com.cyrevik.Fares_Abbad;

/** Holds a screen's link to the audio cache service; the screen keeps only the reference. */
final class CacheServiceHolder
{
}
