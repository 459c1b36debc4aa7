package com.cyrevik.Fares_Abbad;

final class Audio23501$18 implements Runnable {
   final AudioItem val$a;
   final Audio23501 this$0;

   Audio23501$18(Audio23501 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio23501.resetTrackInfo(this.this$0);
      Audio23501.stopPlayback(this.this$0);
      this.this$0.infoName = this.val$a.title;
      this.this$0.trackInfoTitle = "";
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoDescription = "";
      this.this$0.infoSource = this.val$a.uri;
      Audio23501.updateDisplay(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
