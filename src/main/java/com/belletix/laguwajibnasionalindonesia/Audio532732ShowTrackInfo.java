package com.belletix.laguwajibnasionalindonesia;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Audio532732ShowTrackInfo implements Runnable {
   
   final Audio532732 this$0;
   final AudioItem val$pl;


   Audio532732ShowTrackInfo(Audio532732 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$pl = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;

      this.this$0.trackInfoTitle = this.val$pl.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$pl.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
