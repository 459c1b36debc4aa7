/*
 * Turns the tags an AudioInfoTask read for one item into the activity's track info. The item's own
 * title and URI go into infoName and infoSource, and the tags fill title, artist and album. The
 * description is always cleared, the display is redrawn, and then the info dialog opens.
 */
package com.cyrevik.Fares_Abbad;

final class Audio23501_TrackTagsCallback implements AudioInfoTask.InfoCallback {
   final AudioItem item;
   final Audio23501 activity;

   Audio23501_TrackTagsCallback(Audio23501 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfo(AudioInfoTask.TrackTags tags) {
      // The loading dialog is dismissed first. Null tags still produce the info dialog, with empty
      // title, artist and album.
      this.activity.removeDialog(Audio23501.DIALOG_LOADING_TRACK_INFO);
      Audio23501.resetTrackInfo(this.activity);
      this.activity.infoName = this.item.title;
      if(tags != null) {
         // A tag the file lacks is null in TrackTags, so these fields can be null even when tags
         // itself is not.
         this.activity.trackInfoTitle = tags.title;
         this.activity.trackInfoArtist = tags.artist;
         this.activity.trackInfoAlbum = tags.album;
      } else {
         this.activity.trackInfoTitle = "";
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
      }

      this.activity.trackInfoDescription = "";
      this.activity.infoSource = this.item.uri;
      Audio23501.updateDisplay(this.activity);
      // The flag is set before playback stops and the info dialog opens.
      this.activity.showingTrackInfo = true;
      Audio23501.stopPlayback(this.activity);
      this.activity.showDialog(Audio23501.DIALOG_TRACK_INFO);
   }
}
