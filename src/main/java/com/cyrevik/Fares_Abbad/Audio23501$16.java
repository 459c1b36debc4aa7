package com.cyrevik.Fares_Abbad;

/**
 * onError keeps the message in trackErrorMessage only for codes -3 and -1; -2 and any other code
 * are ignored.
 */
final class Audio23501$16 implements MetadataTask.TrackListener {
   final AudioItem val$a;
   final Audio23501 this$0;

   Audio23501$16(Audio23501 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onStatus(ShoutcastInfo status) {
      this.this$0.showTrackInfo(this.val$a, status);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
         case -3:
         case -1:
            this.this$0.trackErrorMessage = message;
            break;
         case -2:
         default:
      }

   }
}
