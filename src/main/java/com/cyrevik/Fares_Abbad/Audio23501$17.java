package com.cyrevik.Fares_Abbad;

final class Audio23501$17 implements AudioInfoTask.InfoCallback {
   final AudioItem val$a;
   final Audio23501 this$0;

   Audio23501$17(Audio23501 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onInfo(AudioInfoTask.TrackTags tags) {
      // Dialog 3 is dismissed first. Null tags still produce the info dialog, with empty title,
      // artist and album.
      this.this$0.removeDialog(3);
      Audio23501.resetTrackInfo(this.this$0);
      this.this$0.infoName = this.val$a.title;
      if(tags != null) {
         this.this$0.trackInfoTitle = tags.title;
         this.this$0.trackInfoArtist = tags.artist;
         this.this$0.trackInfoAlbum = tags.album;
      } else {
         this.this$0.trackInfoTitle = "";
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
      }

      this.this$0.trackInfoDescription = "";
      this.this$0.infoSource = this.val$a.uri;
      Audio23501.updateDisplay(this.this$0);
      // The flag is set before playback stops and dialog 2 opens.
      this.this$0.showingTrackInfo = true;
      Audio23501.stopPlayback(this.this$0);
      this.this$0.showDialog(2);
   }
}
