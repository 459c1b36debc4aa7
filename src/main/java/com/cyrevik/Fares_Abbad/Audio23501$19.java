package com.cyrevik.Fares_Abbad;

import android.widget.Toast;

final class Audio23501$19 implements Runnable {
   final Audio23501 this$0;

   Audio23501$19(Audio23501 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
