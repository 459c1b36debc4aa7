/*
 * Links a metadata task for one item to its activity. A reported status goes with the item to
 * showTrackInfo, and an error message is stored on the activity only for the codes the switch lets
 * through.
 */
package com.cyrevik.Fares_Abbad;

/**
 * onError keeps the message in trackErrorMessage only for codes -3 and -1; -2 and any other code
 * are ignored.
 */
final class Audio23501_TrackStatusListener implements MetadataTask.TrackListener {
   final AudioItem item;
   final Audio23501 activity;

   Audio23501_TrackStatusListener(Audio23501 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatus(ShoutcastInfo status) {
      this.activity.showTrackInfo(this.item, status);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
         case -3:
         case -1:
            this.activity.trackErrorMessage = message;
            break;
         case -2:
         default:
      }

   }
}
