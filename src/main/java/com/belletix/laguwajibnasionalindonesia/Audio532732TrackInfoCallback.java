package com.belletix.laguwajibnasionalindonesia;

/**
 * Fills the track-info fields from the bound item and the result, then shows dialog 2.
 */
final class Audio532732TrackInfoCallback implements TrackInfoCallback {
   
   final Audio532732 this$0;
   final AudioItem val$pl;


   Audio532732TrackInfoCallback(Audio532732 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$pl = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;

      this.this$0.trackInfoTitle = this.val$pl.title;
      // A null result blanks artist, album and year so values from an earlier item are not shown.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$pl.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
