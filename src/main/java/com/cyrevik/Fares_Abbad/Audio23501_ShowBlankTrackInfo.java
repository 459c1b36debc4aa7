/*
 * A Runnable that shows the track info dialog for an item without tags. It drops the loading
 * dialog, resets the info and stops playback, fills the fields with the item's title and URI and
 * blank tags, redraws, and then opens DIALOG_TRACK_INFO.
 */
package com.cyrevik.Fares_Abbad;

final class Audio23501_ShowBlankTrackInfo implements Runnable {
   final AudioItem item;
   final Audio23501 activity;

   Audio23501_ShowBlankTrackInfo(Audio23501 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio23501.DIALOG_LOADING_TRACK_INFO);
      Audio23501.resetTrackInfo(this.activity);
      // Here playback stops before the fields are filled, whereas the tags callback stops it only
      // after the redraw.
      Audio23501.stopPlayback(this.activity);
      this.activity.infoName = this.item.title;
      this.activity.trackInfoTitle = "";
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoDescription = "";
      this.activity.infoSource = this.item.uri;
      Audio23501.updateDisplay(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio23501.DIALOG_TRACK_INFO);
   }
}
