/*
 * Keeps one static application context and uses it to ask ConnectivityManager for the active
 * network; isConnected reports false when no active network exists.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the platform has a connected active network. */
public final class ConnectivityUtils {

    private static Context context = null;

    private ConnectivityUtils() {
    }

    /** Hands over the application context that isConnected asks; AudioCacheService does it in onCreate. */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        // The context is dereferenced here, so setContext must have run first.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
