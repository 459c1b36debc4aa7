/*
 * A Runnable, used when track info can't be had, that holds only the activity it reports the
 * failure to.
 */
package com.cyrevik.Fares_Abbad;

import android.widget.Toast;

final class Audio23501_TrackInfoFailure implements Runnable {
   final Audio23501 activity;

   Audio23501_TrackInfoFailure(Audio23501 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dismisses the loading dialog and shows a toast.
      this.activity.removeDialog(Audio23501.DIALOG_LOADING_TRACK_INFO);
      // LENGTH_LONG keeps the message up for the longer of the two standard toast durations.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
