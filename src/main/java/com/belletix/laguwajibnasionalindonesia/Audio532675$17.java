package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills the track fields from the item and info, then shows dialog 2.
 */
final class Audio532675$17 implements TrackInfoCallback {
   final Audio532675 this$0;
   final AudioItem val$a;

   Audio532675$17(Audio532675 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio532675.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      // The comment is always cleared, whatever info holds.
      this.this$0.trackComment = "";
      this.this$0.trackLocation = this.val$a.location;
      Audio532675.access$5100(this.this$0);
      // Set before access$5500 runs, unlike the Runnable in $18.
      this.this$0.trackInfoReady = true;
      Audio532675.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
