package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills the track fields from the item and info, then shows dialog 2.
 */
final class Audio532675TrackInfoCallback implements TrackInfoCallback {
   final Audio532675 this$0;
   final AudioItem val$a;

   Audio532675TrackInfoCallback(Audio532675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.this$0.removeDialog(3);
      this.this$0.stopBlinking();
      this.this$0.trackInfoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The comment is always cleared, whatever info holds.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.trackInfoScrollY = 0;
      // Set before the pending lookup is cleared, unlike the Runnable in $18.
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTask = null; this.this$0.pendingItem = null;
      this.this$0.showDialog(2);
   }
}
