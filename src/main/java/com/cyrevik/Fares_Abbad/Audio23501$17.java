package com.cyrevik.Fares_Abbad;

final class Audio23501$17 implements InfoCallback {
   final AudioItem val$a;
   final Audio23501 this$0;

   Audio23501$17(Audio23501 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onInfo(TrackTags tags) {
      // Dialog 3 is dismissed first. Null tags still produce the info dialog, with empty title,
      // artist and album.
      this.this$0.removeDialog(3);
      Audio23501.resetTrackInfo(this.this$0);
      this.this$0.infoName = this.val$a.name;
      if(tags != null) {
         this.this$0.infoTitle = tags.title;
         this.this$0.infoArtist = tags.artist;
         this.this$0.infoAlbum = tags.album;
      } else {
         this.this$0.infoTitle = "";
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
      }

      this.this$0.infoNotes = "";
      this.this$0.infoSource = this.val$a.source;
      Audio23501.updateDisplay(this.this$0);
      // The flag is set before playback stops and dialog 2 opens.
      this.this$0.trackInfoShown = true;
      Audio23501.stopPlayback(this.this$0);
      this.this$0.showDialog(2);
   }
}
